/*
 * Parses a tab switch from a Bundle: the required numeric index is read as a double and truncated
 * toward zero, so 2.9 becomes tab 2, and popToRoot defaults to false.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.doubleOrThrow

/**
 * {
 *     index: Number,
 *     popToRoot: Boolean (default false)
 * }
 */
class SwitchToTab {
    val index: Int
    val popToRoot: Boolean

    internal constructor(options: Bundle) {
        index = options.doubleOrThrow("index").toInt()
        popToRoot = options.getBoolean(POP_TO_ROOT, false)
    }

    companion object {
        private const val POP_TO_ROOT = "popToRoot"

        fun validate(options: Bundle) = SwitchToTab(options)
    }

}
