package com.minerio.navigation.anim

import android.animation.ObjectAnimator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minerio.navigation.ext.startAnimation
import com.minerio.navigation.util.disableHardwareLayer
import com.minerio.navigation.util.enableHardwareLayer
import com.minerio.navigation.view.TabRootView

/**
 * Slides the bottom nav in and out by translationY. While it is in, the content container's bottom
 * margin equals the nav height.
 */
class BottomNavAnimator(private val tabRootView: TabRootView) {
    private val activity: Activity
        get() = tabRootView.context as Activity

    private val tabViewContainer: ViewGroup
        get() = tabRootView.contentContainer

    private val bottomNav: BottomNavigationView
        get() = tabRootView.bottomNav

    private var animator: ObjectAnimator? = null
    private var keyboardWasVisible = false

    var state: State = State.None
        private set

    enum class State {
        In, Out, None
    }

    /**
     * Layout bounds become a height: top 0 and bottom 1800 give 1800.
     */
    fun update(bottom: Int, top: Int) {
        update(bottom - top)
    }

    /**
     * This method should be called whenever the containing layout changes so that the bottom nav visibility can be
     * controlled as the soft keyboard is shown and hidden.
     */
    fun update(containerHeight: Int = -1) {
        // A negative height, including the default -1, means the current height of tabRootView.
        val resolvedHeight = if (containerHeight < 0) tabRootView.height else containerHeight
        val height = bottomNav.height
        val heightFraction = resolvedHeight.toFloat() / activity.window.decorView.height
        val fractionIsInvalid = resolvedHeight <= 0 || height <= 0
        // A container of 1400 in a 2000 window gives 0.70, below 0.80, so the keyboard counts as
        // visible.
        val heightIndicatesKeyboardIsVisible = heightFraction < KEYBOARD_HEIGHT_HEURISTIC
        val isAnyModalActive = tabRootView.presentCount > 0
        val newState = when {
            // Zero sizes occur before the first layout. Keeping the old state can leave it None.
            fractionIsInvalid -> state // Maintain last known "stable" state
            isAnyModalActive -> State.Out // If a modal is visible, push the bottom nav out

            // The keyboard is considered visible when the container no longer fills most of the window.
            heightIndicatesKeyboardIsVisible -> State.Out
            else -> State.In
        }
        // This runs on every call until a valid measurement leaves None.
        if (state == State.None) {
            // Set initial bottom padding.
            adjustBottomPadding(State.In)
        }
        if (newState != state) {
            state = newState
            // When the keyboard visibility changed, the bottom nav comes back in immediately and goes out with the
            // keyboard duration; otherwise the normal duration is used.
            val duration = when {
                // The first call compares against false, so a keyboard that is already showing
                // uses the keyboard duration.
                heightIndicatesKeyboardIsVisible != keyboardWasVisible -> {
                    when (newState) {
                        State.In -> 0L
                        else -> styles.bottomNavKeyboardAnimationDuration
                    }
                }
                else -> styles.bottomNavNormalAnimationDuration
            }
            when (state) {
                State.In -> animateIn(duration)
                State.Out -> animateOut(duration)
                State.None -> {
                    // Do nothing.
                }
            }
        }
        // This is recorded even when the state is unchanged or the measurement is invalid, so the
        // next call compares against this reading.
        keyboardWasVisible = heightIndicatesKeyboardIsVisible
    }

    private fun adjustBottomPadding(state: State) {
        val params = tabViewContainer.layoutParams as ViewGroup.MarginLayoutParams
        val height = if (state == State.In) bottomNav.height else 0
        // update runs on layout changes, so an unconditional requestLayout would start another
        // layout pass every time.
        if (params.bottomMargin != height) {
            params.bottomMargin = height
            tabViewContainer.requestLayout()
        }
    }

    private fun animateOut(duration: Long) {
        // The margin is dropped before the slide, so content extends under the nav while it
        // leaves.
        adjustBottomPadding(State.Out)
        animate(tabRootView.bottomNav.height.toFloat(), duration) {
            tabRootView.onTabVisibilityChanged(visible = false)
        }
    }

    private fun animateIn(duration: Long) {
        animate(0f, duration) {
            // The margin returns only after the nav has fully slid in.
            adjustBottomPadding(State.In)
            tabRootView.onTabVisibilityChanged(visible = true)
        }
    }

    private fun animate(translationY: Float, duration: Long, callback: (() -> Unit)? = null) {
        animator?.cancel()
        // A single value animates from the current translation, so an interrupted slide continues
        // from where it is.
        val newAnimator = ObjectAnimator.ofFloat(bottomNav, View.TRANSLATION_Y, translationY)
        val view = bottomNav
        // Optimizes the animation by enabling the hardware layer
        view.enableHardwareLayer()
        val interpolator = styles.bottomNavInterpolator
        newAnimator.interpolator = when {
            // A target of 0 or less is the slide in. The slide out uses complement of the
            // interpolator.
            translationY <= 0f -> interpolator.create()
            else -> interpolator.complement().create()
        }
        newAnimator.duration = duration
        animator = newAnimator
        // Releases the hardware layer, and runs the callback once the animation finishes unless a
        // newer animation cancelled it.
        startAnimation(newAnimator) { cancelled ->
            view.disableHardwareLayer()
            // A replaced animator that finishes late must not clear the newer animator.
            if (animator === newAnimator) {
                animator = null
            }
            if (!cancelled) callback?.invoke()
        }
    }
}
