/*
 * String values for the event log level field.
 */
package com.minerio.performance

enum class ToolingEventLogLevel(val value: String) {
    Error("error"),
    Warning("warning"),
    Info("info")
}
