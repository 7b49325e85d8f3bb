/*
 * The only tooling subclass whose type makes toLoggableEvent report error level.
 */
package com.minerio.navigation.event

internal class ToolingRejectedEvent(event: String, id: Int, options: Any) :
    ToolingEvent(event, id, options, "rejected")
