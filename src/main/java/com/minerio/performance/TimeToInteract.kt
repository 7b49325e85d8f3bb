package com.minerio.performance

import android.os.SystemClock

/**
 * This class keeps track of all of the tasks we need to complete to instrument TTI
 */
object TimeToInteract {
    // Keys are the finished work names plus calculatedDuration and didUserUnlockApp
    val data: Map<String, Any>
        get() {
            val context = mutableMapOf<String, Any>()
            var calculatedDuration = 0.0

            for (work in workToDuration.entries) {
                // Entries whose end is before their start are left out of both the per-work keys
                // and the total.
                if (work.value.end >= work.value.start) {
                    val duration = (work.value.end - work.value.start).toDouble()

                    context[work.key] = duration
                    calculatedDuration += duration
                }

                // Written only inside the loop, so the key is absent when no work has been
                // recorded.
                context["calculatedDuration"] = calculatedDuration
            }

            context["didUserUnlockApp"] = didUserUnlockApp

            return context
        }

    // Whether or not a user unlocked the app
    var didUserUnlockApp = false

    fun clear() {
        workToDuration.clear()
        didUserUnlockApp = false
    }
}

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
