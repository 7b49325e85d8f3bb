/*
 * Two helpers animate a view into and out of sight by running scale and alpha animators together
 * in one AnimatorSet. Each one sets the view's starting values just before starting, because a
 * single-value ObjectAnimator reads its start value from the view when it starts. A hardware layer
 * is on while the animation runs, and the end handler turns it off again. The fade-in also makes
 * the view visible and then runs an optional callback. The fade-out hides the view with GONE.
 */
package com.minerio.animation

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.minerio.core.ui.startAnimation
import com.minerio.navigation.util.disableHardwareLayer
import com.minerio.navigation.util.enableHardwareLayer

/**
 * The view grows from 1.25 down to 1.0 and its alpha goes from 0 to 1 over 475 ms. The scale
 * animators slow down near the end, while alpha changes at a steady rate.
 */
fun fadeInAndPushDown(view: View, callback: (() -> Unit)?) {
    val decelerate = DecelerateInterpolator()
    val linear = LinearInterpolator()

    val scaleXAnim = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f).apply {
        interpolator = decelerate
    }
    val scaleYAnim = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f).apply {
        interpolator = decelerate
    }
    val alphaAnim = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f).apply {
        interpolator = linear
    }

    val set = AnimatorSet().apply {
        playTogether(listOf(scaleXAnim, scaleYAnim, alphaAnim))
        duration = 475
    }

    // The view must be visible and at its start values before the set starts, or the animators
    // would take their start values from the view as it was.
    view.visibility = View.VISIBLE
    view.scaleX = 1.25f
    view.scaleY = 1.25f
    view.alpha = 0.0f

    // The hardware layer is on only while the animation runs. The end lambda turns it off before
    // it calls the optional callback.
    view.enableHardwareLayer()
    startAnimation(set) {
        view.disableHardwareLayer()
        callback?.invoke()
    }
}

/**
 * The view grows from 1.0 to 1.5 and its alpha goes from 1 to 0 over 400 ms, then it is set to
 * GONE.
 */
fun fadeOutAndPullUp(view: View) {
    // The cancelled flag is ignored: the view is hidden and its layer turned off in either case.
    val onAnimationEnd: ((cancelled: Boolean) -> Unit) = {
        view.visibility = View.GONE
        view.disableHardwareLayer()
    }

    val easeInOut = AccelerateDecelerateInterpolator()
    val linear = LinearInterpolator()

    val scaleXAnim = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.5f).apply {
        interpolator = easeInOut
    }
    val scaleYAnim = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.5f).apply {
        interpolator = easeInOut
    }
    val alphaAnim = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f).apply {
        interpolator = linear
    }

    val set = AnimatorSet().apply {
        playTogether(listOf(scaleXAnim, scaleYAnim, alphaAnim))
        duration = 400
    }

    // Resetting to full size and opacity makes every fade-out start from the same point, even when
    // the view was left partway through another animation.
    view.scaleX = 1.0f
    view.scaleY = 1.0f
    view.alpha = 1.0f

    view.enableHardwareLayer()
    startAnimation(set, onAnimationEnd)
}
