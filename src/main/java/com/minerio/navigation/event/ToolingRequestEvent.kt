/*
 * Tooling event that is logged as navigation/request at info level.
 */
package com.minerio.navigation.event

internal class ToolingRequestEvent(event: String, id: Int, options: Any) :
    ToolingEvent(event, id, options, "request")
