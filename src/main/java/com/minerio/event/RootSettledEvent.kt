/*
 * Holds an animation's start and end times plus a fixed analytics path.
 */
package com.minerio.event

class RootSettledEvent (val animationStartTime: Long, val animationEndTime: Long) {
    val analyticsEventPath = "PERF.TIME_TO_INTERACTION"
}
