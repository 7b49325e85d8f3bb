/*
 * Parses a web-view call from a Bundle by reading the url, presentation style and container id,
 * and rejects a missing or empty url. The container id is used as the router id.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.containerIdOrThrow
import com.minerio.navigation.util.NoUrlException

/**
 * {
 *     url: String,
 *     type: String,
 * }
 */
class ShowWebView : IRoutable {
    val url: String
    val style: Style
    val containerId: String

    internal constructor(options: Bundle) {
        url = options.getString("url", "")
        // Only "present" selects Present; a missing, empty or any other type value selects Push.
        style = Style.from(options.getString("type", ""))
        containerId = options.containerIdOrThrow()

        // This check follows containerIdOrThrow, so a missing container id is reported before an
        // empty url.
        if (url.isEmpty()) {
            throw NoUrlException()
        }
    }

    companion object {
        fun validate(options: Bundle) = ShowWebView(options)
    }

    override val routerId get() = containerId

    enum class Style(val value: String) {
        Push("push"),
        Present("present");

        companion object {
            fun from(value: String): Style {
                return when (value) {
                    "present" -> Present
                    else -> Push
                }
            }
        }
    }

}
