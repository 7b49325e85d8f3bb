/*
 * Builds an overlay call from a Bundle by first rewriting the animation settings of the nested
 * "screen" bundle in place, then reading the conflict policy and parsing the screen. Because the
 * rewrite happens before screenOrThrow, the parsed Screen sees the adjusted animation rather than
 * the caller's raw values.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.screenOrThrow
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.schema.types.Screen

class SetOverlay {
    val onConflict: OnConflict
    val screen: Screen

    internal constructor(options: Bundle) {
        // This mutates the caller's options bundle; when there is no screen bundle, the rewrite is
        // skipped and the failure is left to screenOrThrow.
        options.getBundle("screen")?.let {
            options.putBundle("screen", it.prepareAnimation())
        }

        onConflict = options
            .getString(OPTION_ON_CONFLICT, OnConflict.DEFAULT.propValue)
            .let(OnConflict.Companion::fromValue)

        screen = options.screenOrThrow()
    }

    companion object {
        fun validate(options: Bundle) = SetOverlay(options)

        const val OPTION_ON_CONFLICT = "onConflict"

        /**
         * Order matters here: animated=false first forces a none animation, so the default fade
         * below never replaces it, and an explicit animation sent with animated=false is
         * overwritten.
         */
        private fun Bundle.prepareAnimation() = this
            // always respect animated=false
            .also { screenOptions ->
                if (screenOptions.containsKey("animated")
                    && !screenOptions.getBoolean("animated")
                ) {
                    screenOptions.putBundle(
                        "animation",
                        Animation.none().toBundle()
                    )
                }
            }
            // use default fade in as animation if not set
            .also { screenOptions ->
                if (!screenOptions.containsKey("animation")) {
                    screenOptions.putBundle(
                        "animation",
                        defaultAnimation()
                    )
                }
            }

        /**
         * Gives a fade-in with a duration of 250.0, stored as a double, and linear interpolation.
         */
        private fun defaultAnimation() = Bundle().apply {
            putString("type", Animation.Type.FadeIn.propValue)
            putDouble("duration", 250.0)
            putString("interpolator", Animation.Interpolator.Linear.propValue)
        }
    }
}
