/*
 * Tooling event that toLoggableEvent logs as navigation/broadcast at info level.
 */
package com.minerio.navigation.event

internal class ToolingBroadcastEvent(event: String, id: Int, options: Any) :
    ToolingEvent(event, id, options, "broadcast")
