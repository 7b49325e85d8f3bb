/*
 * Tooling event that is logged as navigation/resolved at info level.
 */
package com.minerio.navigation.event

internal class ToolingResolvedEvent(event: String, id: Int, options: Any) :
    ToolingEvent(event, id, options, "resolved")
