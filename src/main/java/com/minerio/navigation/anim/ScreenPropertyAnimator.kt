/*
 * Animates the background colors of the toolbar and status bar views. updateColor resolves a
 * target color from the screen or from the application styles, waits for any animation already
 * running on that property, then sets the color directly or passes it to runColorAnimation.
 * runColorAnimation keeps at most one ObjectAnimator per property in animations, and its listener
 * removes that entry on end or cancel. When either end color has zero alpha, the fade goes through
 * a transparent color of matching brightness. Callbacks run once the change completes, or at once
 * when there is nothing to animate.
 */
package com.minerio.navigation.anim

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.View
import com.minerio.navigation.IStyles
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.ext.getBackgroundColor
import com.minerio.navigation.ext.getResolvedStatusBarBackgroundColor
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.util.isColorDark
import com.minerio.navigation.util.isColorTransparent

class ScreenPropertyAnimator(
    internal val toolbar: View,
    internal val statusBar: View
) {
    /**
     * The string is the property name ObjectAnimator uses to find a setter on the target, so both
     * entries drive setBackgroundColor; the enum value itself decides whether toolbar or statusBar
     * is the target.
     */
    enum class Property(val property: String) {
        ToolbarBackground("backgroundColor"),
        StatusBarBackground("backgroundColor"),
    }

    companion object {
        // Transparency color constants of the same RGB values so that color reverts without snapping.
        private const val COLOR_PROPERTY_ANIMATION_DURATION_MS: Long = 250
        private val COLOR_TRANSPARENT_LIGHT = Color.argb(0, 255, 255, 255)
        private val COLOR_TRANSPARENT_DARK = Color.argb(0, 0, 0, 0)
    }

    /**
     * An entry exists only from animator creation until its completion listener runs; while it
     * exists, new requests for that property wait.
     */
    private var animations = mutableMapOf<Property, ObjectAnimator>()

    internal val defaults: IStyles
        get() = NavigationApplication.instance.styles

    fun updateColor(property: Property, screen: Screen?, animate: Boolean, callback: (() -> Unit)? = null) {
        cancelPropertyAnimation(property) {
            val resolvedColor = when (property) {
                Property.ToolbarBackground -> screen?.topBar?.backgroundColor ?: defaults.topBarBackgroundColor
                // A status bar color that isColorTransparent accepts becomes Color.TRANSPARENT,
                // whose zero alpha sends runColorAnimation down its fade path.
                Property.StatusBarBackground -> (screen?.getResolvedStatusBarBackgroundColor()
                    ?: defaults.lightStatusBarBackgroundColor)
                    .let {
                        if (isColorTransparent(it)) Color.TRANSPARENT else it
                    }
            }

            // This block is the callback of cancelPropertyAnimation, so even an immediate set
            // happens only after the property's running animation has finished.
            if (!animate) {
                when (property) {
                    Property.ToolbarBackground -> toolbar.setBackgroundColor(resolvedColor)
                    Property.StatusBarBackground -> statusBar.setBackgroundColor(resolvedColor)
                }
                callback?.invoke()
            } else {
                runColorAnimation(property, resolvedColor, callback)
            }
        }
    }

    internal fun runColorAnimation(property: Property, updatedColor: Int, callback: (() -> Unit)?) {
        // A request for a property that is already animating runs once that animation ends.
        if (animations.containsKey(property)) {
            // The completion listener was added before this waiting listener, so it removes the
            // map entry first and the retried call finds no key and proceeds.
            cancelPropertyAnimation(property) { runColorAnimation(property, updatedColor, callback) }
            return
        }
        val target = when (property) {
            Property.ToolbarBackground -> toolbar
            Property.StatusBarBackground -> statusBar
        }
        val backgroundColor = when (property) {
            Property.ToolbarBackground -> toolbar.getBackgroundColor(updatedColor)
            Property.StatusBarBackground -> statusBar.getBackgroundColor(updatedColor)
        }
        // Example: a transparent background animating to opaque black gives fromColor argb(0, 0,
        // 0, 0) when isColorDark reports black as dark, so ArgbEvaluator only raises alpha instead
        // of blending through white.
        val fromColor = if (Color.alpha(backgroundColor) == 0) {
            // Animating from transparency -> keep same background color but fade to 0 alpha
            if (isColorDark(updatedColor)) COLOR_TRANSPARENT_DARK else COLOR_TRANSPARENT_LIGHT
        } else {
            backgroundColor
        }
        val toColor = if (Color.alpha(updatedColor) == 0) {
            // Animating to transparency -> fade to the same color but with 0 alpha
            if (isColorDark(backgroundColor)) COLOR_TRANSPARENT_DARK else COLOR_TRANSPARENT_LIGHT
        } else {
            updatedColor
        }
        // Equal endpoints, such as two zero-alpha colors of the same brightness, would change
        // nothing, so the callback runs immediately and no entry is stored.
        if (fromColor == toColor) {
            callback?.invoke()
            return
        }
        val animator = ObjectAnimator.ofObject(target, property.property, ArgbEvaluator(), fromColor, toColor)
        animations[property] = animator
        // The entry is removed before the callback runs, so a callback that requests the same
        // property starts a new animation instead of waiting.
        val completion: () -> Unit = {
            animations.remove(property)
            callback?.invoke()
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) = completion()
            override fun onAnimationEnd(animation: Animator) = completion()
            override fun onAnimationCancel(animation: Animator) = completion()
            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                // Do nothing.
            }

            override fun onAnimationStart(animation: Animator) {
                // Do nothing.
            }

            override fun onAnimationRepeat(animation: Animator) {
                // Do nothing.
            }
        })
        animator.duration = COLOR_PROPERTY_ANIMATION_DURATION_MS
        animator.start()
    }

    /**
     * The running animator is not stopped here; a listener is attached that runs callback once it
     * ends or is canceled, and callback runs directly when the property has no entry.
     */
    private fun cancelPropertyAnimation(property: Property, callback: () -> Unit) {
        animations[property]?.let { animation ->
            var callbackInvoked = false
            // A canceled animator reports onAnimationCancel and then onAnimationEnd, so the flag
            // keeps callback to a single run.
            val callbackWrapper: () -> Unit = {
                if (!callbackInvoked) {
                    callbackInvoked = true
                    callback()
                }
            }
            animation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator, isReverse: Boolean) = callbackWrapper()
                override fun onAnimationEnd(animation: Animator) = callbackWrapper()
                override fun onAnimationCancel(animation: Animator) = callbackWrapper()
                override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                    // Do nothing.
                }

                override fun onAnimationStart(animation: Animator) {
                    // Do nothing.
                }

                override fun onAnimationRepeat(animation: Animator) {
                    // Do nothing.
                }
            })
        } ?: callback()
    }
}
