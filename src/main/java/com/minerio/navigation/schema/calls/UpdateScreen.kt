/*
 * Wraps an update call by parsing the whole options Bundle as a Screen; any validation comes from
 * the Screen constructor.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.types.Screen

/**
 * {
 *     screenId: String,
 *     options: [Optional] NavigationOptions object,
 * }
 */
class UpdateScreen {
    val screen: Screen

    internal constructor(options: Bundle) {
        screen = Screen(options)
    }

    companion object {
        fun validate(options: Bundle) = UpdateScreen(options)
    }
}
