package com.minerio.core.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.minerio.navigation.util.Debouncer

/**
 * Unused by the functions below, which all default to DEFAULT_IN_OUT_ANIM_MS.
 */
private const val DEFAULT_FADE_MS = 250L

private const val DEFAULT_IN_OUT_ANIM_MS = 250L

/**
 * Batch of animators to play concurrently
 */
private val batch: MutableList<Animator> = mutableListOf()

/**
 * Schedule animations frame execution
 */
private val debouncer = object : Debouncer<Unit>(10) {
    // Runs once per quiet window, so every animator queued since the last run starts in one
    // AnimatorSet.
    override fun onDebounced(last: Unit?) {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(batch)
        animatorSet.start()
        // Cleared after start so the next window begins with an empty batch.
        batch.clear()
    }
}

/**
 * Schedules the animator to start together with all animators added within the debounce window.
 */
private fun addToBatch(animator: Animator) {
    batch.add(animator)
    // Each call restarts the debounce window; the batch starts only after calls stop arriving.
    debouncer.call()
}

/**
 * Slide a view in from the right edge of the screen to its position
 */
fun Activity.animateInFromLeft(
    view: View,
    duration: Long,
    callback: ((Boolean) -> Unit)? = null
) {
    val contentView: View = findViewById(android.R.id.content)
    view.visibility = View.VISIBLE
    // Starts one content-view width to the right, so the content view must already be laid out
    // with a nonzero width.
    view.translationX = contentView.width.toFloat()
    view.translationY = 0f
    val anim = ObjectAnimator.ofFloat(
        view,
        View.TRANSLATION_X,
        0f
    )
    anim.duration = duration
    anim.interpolator = DecelerateInterpolator()
    startAnimation(anim, callback)
}

/**
 * Slide a view in from the right edge of the screen to its position
 */
fun Activity.animateInFromLeft(
    view: View,
    callback: ((Boolean) -> Unit)? = null
) = animateInFromLeft(view, DEFAULT_IN_OUT_ANIM_MS, callback)

/**
 * Slide a view down out of the screen and hide it
 */
fun Activity.animateOutFromTop(
    view: View,
    callback: (() -> Unit)? = null
) = animateOutFromTop(view, DEFAULT_IN_OUT_ANIM_MS, callback)

/**
 * Slide a view down out of the screen and hide it
 */
fun Activity.animateOutFromTop(
    view: View,
    duration: Long,
    callback: (() -> Unit)? = null
) {
    val contentView: View = findViewById(android.R.id.content)
    // Forced visible so a view that was hidden still shows while sliding out.
    view.visibility = View.VISIBLE
    view.translationY = 0f
    val anim = ObjectAnimator.ofFloat(
        view,
        View.TRANSLATION_Y,
        contentView.height.toFloat()
    )
    anim.duration = duration
    anim.interpolator = AccelerateInterpolator()
    // The cancelled flag is ignored, so the view is hidden even when the animation is cancelled.
    startAnimation(anim) {
        view.visibility = View.GONE
        callback?.invoke()
    }
}

/**
 * Slide a view in from the bottom edge of the screen to its position
 */
fun Activity.animateInFromBottom(
    view: View,
    duration: Long,
    callback: ((Boolean) -> Unit)? = null
) {
    val contentView: View = findViewById(android.R.id.content)
    view.visibility = View.VISIBLE
    // Starts one content-view height below its resting position.
    view.translationY = contentView.height.toFloat()
    val anim = ObjectAnimator.ofFloat(
        view,
        View.TRANSLATION_Y,
        0f
    )
    anim.duration = duration
    anim.interpolator = DecelerateInterpolator()
    startAnimation(anim, callback)
}

/**
 * Slide a view in from the bottom edge of the screen to its position
 */
fun Activity.animateInFromBottom(
    view: View,
    callback: ((Boolean) -> Unit)? = null
) = animateInFromBottom(view, DEFAULT_IN_OUT_ANIM_MS, callback)

/**
 * Fade in a view from 0% to 100%
 */
fun animateFadeIn(view: View, duration: Long = DEFAULT_IN_OUT_ANIM_MS, callback: ((Boolean) -> Unit)? = null) {
    view.visibility = View.VISIBLE
    // Alpha is reset first so the fade always runs the full 0 to 1 range.
    view.alpha = 0f
    val anim = ObjectAnimator.ofFloat(
        view,
        View.ALPHA,
        1f
    )
    anim.duration = duration
    anim.interpolator = AccelerateDecelerateInterpolator()
    startAnimation(anim, callback)
}

/**
 * Fade out a view from 100% to 0%
 */
fun animateFadeOut(view: View, duration: Long = DEFAULT_IN_OUT_ANIM_MS, callback: (() -> Unit)? = null) {
    view.visibility = View.VISIBLE
    view.alpha = 1.0f
    val anim = ObjectAnimator.ofFloat(
        view,
        View.ALPHA,
        0f
    )
    anim.duration = duration
    anim.interpolator = AccelerateDecelerateInterpolator()
    startAnimation(anim) {
        view.visibility = View.GONE
        callback?.invoke()
    }
}

/**
 * Perform an animation to fade out [outViews] and fade in [inView]
 * @return An [AnimatorSet] for monitoring the animation or cancelling the animation early.
 */
inline fun <reified T : View> crossfade(
    inView: View,
    outViews: List<T>,
    duration: Long,
    noinline callback: ((Boolean) -> Unit)? = null
): Animator {
    val animators = mutableListOf<Animator>()

    outViews.forEach { view ->
        view.visibility = View.VISIBLE
        // Fades from the view's current alpha, which is not reset here.
        val anim = ObjectAnimator.ofFloat(view, View.ALPHA, 0f)
            .apply {
                this.duration = duration
                interpolator = LinearInterpolator()
            }
        animators.add(anim)
    }

    inView.visibility = View.VISIBLE
    // inView alpha is not set to 0 first; if it is already 1 no fade is visible.
    val anim = ObjectAnimator.ofFloat(inView, View.ALPHA, 1f)
        .apply {
            this.duration = duration
            interpolator = LinearInterpolator()
        }
    animators.add(anim)

    val combinedAnimators = AnimatorSet()
    combinedAnimators.playTogether(animators)
    // The set is nested inside the batch AnimatorSet, so it starts only when the debounce fires.
    startAnimation(combinedAnimators, callback)

    return combinedAnimators
}

/**
 * Helper method for starting an animation and optionally getting a callback
 *
 * The animator is added to the current batch and started together with it. The callback is
 * invoked only once: with false when the animation ends and with true when it is cancelled.
 */
fun startAnimation(animator: Animator, callback: ((Boolean) -> Unit)? = null) {
    // this ensures the callback is only called once
    var animationCompleted = false
    // Cancelling an animator reports both cancel and end, so the first event wins and a cancel is
    // not followed by a second call with false.
    val onCompleteCallback = { cancelled: Boolean ->
        if (!animationCompleted) {
            animationCompleted = true
            callback?.invoke(cancelled)
        }
    }

    // Without a callback no listener is attached.
    if (callback != null) {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
                // ignore
            }

            override fun onAnimationEnd(animation: Animator) {
                onCompleteCallback(false)
            }

            override fun onAnimationCancel(animation: Animator) {
                // report the cancellation to the callback
                onCompleteCallback(true)
            }

            override fun onAnimationStart(animation: Animator) {
                // ignore
            }

            // The platform may call either onAnimationEnd overload depending on API level; the
            // completion flag prevents a double report.
            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                onCompleteCallback(false)
            }

            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                // ignore
            }
        })
    }

    addToBatch(animator) // animations on the same frame are concurrently executed
}
