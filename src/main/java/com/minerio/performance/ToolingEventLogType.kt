/*
 * String values for the tooling event type field.
 */
package com.minerio.performance

enum class ToolingEventLogType(val value: String) {
    HttpRequest("http/request"),
    HttpResponse("http/response"),
}
