package com.minerio.performance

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
