package com.minerio.haptics

/**
 * Used when the user selects an option.
 * A single, smooth quick pulse.
 */
class SelectionVibration : IVibration {

    override val timings: LongArray
        get() = SelectionVibration.timings
    override val amplitudes: IntArray
        get() = SelectionVibration.amplitudes
    override val legacySdkTimings: LongArray
        get() = SelectionVibration.legacySdkTimings

    /**
     * Getters hand out these same arrays to every instance, so callers must not modify them.
     */
    companion object {
        /**
         * Waits 0 ms, then plays for 100 ms.
         */
        private val timings = longArrayOf(0, 100)
        private val amplitudes = intArrayOf(0, 100)
        private val legacySdkTimings = longArrayOf(0, 70)
    }
}
