/*
 * Parses a stack-query call from a Bundle, failing through containerIdOrThrow when no container id
 * is present, and routes by that container id.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.containerIdOrThrow

class QueryStack : IRoutable {
    // operations
    val containerId: String

    internal constructor(options: Bundle) {
        containerId = options.containerIdOrThrow()
    }

    companion object {
        fun validate(options: Bundle) = QueryStack(options)
    }

    override val routerId get() = containerId
}
