package com.minerio.performance

/**
 * Gives each stopwatch kind its tooling display name and priority value.
 */
internal enum class StopwatchType(val stopwatchName: String, val priority: Double) {
  Startup("Native Startup", -10.0),
  Activity("Activity", -8.0),
  Navigation("Navigation", -7.0)
}
