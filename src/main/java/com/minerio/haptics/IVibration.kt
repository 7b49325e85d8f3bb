package com.minerio.haptics

/**
 * timings: A list of alternating "play and stop" delay times in ms,
 *          starting with a stopped delay.
 * amplitudes: A corresponding list of amplitudes
 * legacySdkTimings: Basic one-shot timings for legacy sdk versions
 */
interface IVibration {
    /**
     * Even indices are stopped delays and odd indices are play durations.
     */
    val timings: LongArray
    val amplitudes: IntArray
    val legacySdkTimings: LongArray
}
