@file:JvmName("TimeToInteractKt")

package com.minerio.performance

import android.os.SystemClock

/**
 * Convenience extension functions for performance tracking
 */

/**
 * Starts a new measurement and sets a start value for duration
 */
internal fun NativeStopwatch.Stopwatch.startWithAnalytics(
    workName: String
) {
    start(workName)
    // Calling this again with the same name replaces the entry and discards any earlier end.
    workToDuration[workName] = Duration(SystemClock.elapsedRealtime())
}

/**
 * Stops a measurement and ends duration for the given work
 */
internal fun NativeStopwatch.Stopwatch.stopWithAnalytics(
    workName: String,
    context: Map<String, Any> = NativeStopwatch.defaultContext,
) {
    stop(workName, context)

    // Work that was never started has no entry, so nothing is recorded for it.
    workToDuration[workName]?.end = SystemClock.elapsedRealtime()
}

// Keys represent tasks that need to be completed for TTI instrumentation
// Values represent the duration it takes to complete each task
internal val workToDuration = mutableMapOf<String, Duration>()
