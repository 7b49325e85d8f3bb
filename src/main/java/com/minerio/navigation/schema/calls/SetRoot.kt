/*
 * Parses a set-root call that keeps the raw Bundle and reads stack or tabs data from it on demand.
 * The constructor resolves the type, defaulting to stack, then validates that the matching root
 * has screens or tabs. screenId, and therefore routerId, come from that same root type.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.types.StackRoot
import com.minerio.navigation.schema.types.TabRoot
import com.minerio.navigation.util.InvalidRootTypeException
import com.minerio.navigation.util.NoScreensException
import com.minerio.navigation.util.NoTabsException

/**
 * Uses the original option structures instead of modified and validated data structures.
 */
class SetRoot : IRoutable {
    private val originalBundle: Bundle
    val type: Type

    enum class Type(val rawValue: String) {
        Stack("stack"),
        Tabs("tabs");


        companion object {
            /**
             * An unrecognised type throws InvalidRootTypeException instead of falling back to a
             * default.
             */
            fun from(value: String) = values().firstOrNull {
                it.rawValue == value
            } ?: throw InvalidRootTypeException(value)
        }
    }

    internal constructor(originalBundle: Bundle) {
        this.originalBundle = originalBundle

        this.type = Type.from(originalBundle.getString("type", Type.Stack.rawValue))

        validate()
    }

    private fun validate() {
        when (type) {
            Type.Stack -> if (stackRoot.screens.isEmpty()) throw NoScreensException()

            Type.Tabs -> if (tabRoot.tabs.isEmpty()) throw NoTabsException()
        }
    }

    companion object {
        fun validate(options: Bundle) = SetRoot(options)
    }

    val screenId: String
        get() = when (type) {
            Type.Stack -> stackRoot.screenId
            Type.Tabs -> tabRoot.screenId
        }

    override val routerId get() = screenId

    /**
     * Each access builds a new StackRoot or TabRoot from the bundle, so validate and every read of
     * screenId parse the bundle again.
     */
    val stackRoot: StackRoot get() = StackRoot(originalBundle)

    val tabRoot: TabRoot get() = TabRoot(originalBundle)
}
