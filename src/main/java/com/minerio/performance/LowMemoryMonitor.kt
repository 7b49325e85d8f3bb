/*
 * Forwards Android low-memory and trim-memory callbacks to JavaScript as throttled events. Both
 * entry points share one counter, sentEventCount, and stop emitting once it reaches 20. The
 * counter goes up on each call to emitThrottledJsEvent, whatever that helper then does with it,
 * and nothing here resets it. Trim levels are sent as readable names.
 */
package com.minerio.performance

import android.content.ComponentCallbacks2
import com.minerio.core.event.emitThrottledJsEvent

/**
 * Logic to handle Low / Trim Memory warnings
 */
internal object LowMemoryMonitor {
  private const val TRIM_MEMORY_WARNING_EVENT_NAME = "nwAppStateTrimMemoryWarning"
  private const val TRIM_MEMORY_WARNING_KEY_HINT_TYPE = "hintType"
  /**
   * 10 * 1000 ms gives the 10-second throttle window passed with both event kinds.
   */
  private const val TRIM_MEMORY_WARNING_THROTTLE_DURATION_MS = 10 * 1000L
  private const val MAXIMUM_EVENT_COUNT = 20

  // This is specific to this event of onLowMemory()
  private const val LOW_MEMORY_WARNING_EVENT_NAME = "nwAppStateLowMemoryWarning"

  /**
   * Shared by onLowMemory and onTrimMemory, so 12 low-memory calls leave room for only 8 trim
   * calls.
   */
  private var sentEventCount: Int = 0

  private const val TRIM_MEMORY_WARNING_UNKNOWN_HINT_TYPE = "UNKNOWN"

  /**
   * Map of Android's TRIM_MEMORY_* constants to their names
   */
  private val TRIM_MEMORY_HINT_TYPE = mapOf(
    ComponentCallbacks2.TRIM_MEMORY_BACKGROUND to "BACKGROUND",
    ComponentCallbacks2.TRIM_MEMORY_COMPLETE to "COMPLETE",
    ComponentCallbacks2.TRIM_MEMORY_MODERATE to "MODERATE",
    ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW to "RUNNING_LOW",
    ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE to "RUNNING_MODERATE",
    ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL to "RUNNING_CRITICAL",
    ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN to "UI_HIDDEN",
  )

  fun onLowMemory() = run {
    if (sentEventCount < MAXIMUM_EVENT_COUNT) {
      // Sent with an empty payload, since this callback carries no level.
      emitThrottledJsEvent(
        eventName = LOW_MEMORY_WARNING_EVENT_NAME,
        payload = mapOf<String, Any>(),
        throttleDurationMs = TRIM_MEMORY_WARNING_THROTTLE_DURATION_MS
      )
      sentEventCount++
    }
  }

  fun onTrimMemory(level: Int) = run {
    if (sentEventCount < MAXIMUM_EVENT_COUNT) {
      emitThrottledJsEvent(
        eventName = TRIM_MEMORY_WARNING_EVENT_NAME,
        payload = mapOf(
          Pair(TRIM_MEMORY_WARNING_KEY_HINT_TYPE, TRIM_MEMORY_HINT_TYPE[level] ?: TRIM_MEMORY_WARNING_UNKNOWN_HINT_TYPE),
        ),
        throttleDurationMs = TRIM_MEMORY_WARNING_THROTTLE_DURATION_MS
      )
      sentEventCount++
    }
  }
}
