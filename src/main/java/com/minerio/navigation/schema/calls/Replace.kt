/*
 * Builds a replace call from a Bundle by reading the screen list, container id, animation flag and
 * replace type, and rejects the call when the list holds no screens. The container id doubles as
 * the router id, and animation defaults to true when the "animated" key is absent.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.containerIdOrThrow
import com.minerio.navigation.schema.screenList
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.util.NoScreensException

/**
 * {
 *     type: [Optional] String ("stack" | "top") // defaults to stack
 *     animated: [Optional] Boolean,
 *     screens: Array<Screen>
 * }
 */
class Replace : IRoutable {
    // operations
    val screens: List<Screen>
    val containerId: String
    val animationOverride: Boolean
    val type: Replace.Type

    enum class Type(val propValue: String) {
        Stack("stack"),
        Top("top");


        companion object {
            /**
             * Unknown values fall back to Stack rather than failing, so a type of "foo" yields
             * Stack, just as an absent type does.
             */
            fun fromValue(raw: String) = values().firstOrNull { it.propValue == raw } ?: Stack
        }
    }

    override val routerId get() = containerId

    internal constructor(options: Bundle) {
        screens = options.screenList()

        containerId = options.containerIdOrThrow()

        animationOverride = options.getBoolean("animated", true)

        // This check runs after screenList and containerIdOrThrow, so a missing container id is
        // reported before an empty screen list.
        if (screens.isEmpty()) {
            throw NoScreensException()
        }

        type = options.getString("type", Type.Stack.propValue).let(Type.Companion::fromValue)
    }

    companion object {
        fun validate(options: Bundle) = Replace(options)
    }
}
