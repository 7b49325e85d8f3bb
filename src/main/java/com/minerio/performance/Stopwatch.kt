/*
 * Three shared stopwatches, each built from a StopwatchType with its own colorHint option.
 */
package com.minerio.performance

internal object Stopwatch {
  val STARTUP = create(type = StopwatchType.Startup, colorHint = "magenta")
  val ACTIVITY = create(StopwatchType.Activity, colorHint = "magenta")
  val NAVIGATION = create(StopwatchType.Navigation, colorHint = "yellow")
}
