package com.minerio.navigation.ext

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.minerio.navigation.util.Debouncer

private const val DEFAULT_FADE_MS = 250L

/**
 * Shared by every caller of startAnimation; it is emptied each time the batch is started.
 */
private val batch = mutableListOf<Animator>()

private val debouncer = object :
    Debouncer<Unit>(10L) {
    // Plays every animator queued so far as one set, then empties the batch so the next round
    // starts fresh.
    override fun onDebounced(last: Unit?) {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(batch)
        animatorSet.start()
        batch.clear()
    }
}

/**
 * Add an animator to the batch
 */
private fun addToBatch(animator: Animator) {
    batch.add(animator)
    // Animators are never started here, only from onDebounced.
    debouncer.call()
}

/**
 * Fade in a view over a set duration
 */
fun animateFadeIn(
    view: View,
    duration: Long = DEFAULT_FADE_MS,
    initialAlpha: Float,
    callback: ((Boolean) -> Unit)? = null
) {
    // A single-value ofFloat reads its start value from the view when the animator starts. Alpha
    // is set first so the fade begins at initialAlpha, even though the start is deferred.
    view.visibility = View.VISIBLE
    view.alpha = initialAlpha
    val animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f).apply {
        this.duration = duration
        interpolator = AccelerateDecelerateInterpolator()
    }

    startAnimation(animator, callback)
}

/**
 * Fade in a view from fully transparent over a set duration
 */
fun animateFadeIn(
    view: View,
    duration: Long = DEFAULT_FADE_MS,
    callback: ((Boolean) -> Unit)? = null
) {
    animateFadeIn(view, duration, 0f, callback)
}

/**
 * Fade out a view over a set duration, then hide it
 */
fun animateFadeOut(
    view: View,
    duration: Long = DEFAULT_FADE_MS,
    initialAlpha: Float,
    callback: (() -> Unit)? = null
) {
    view.visibility = View.VISIBLE
    view.alpha = initialAlpha
    val animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f).apply {
        this.duration = duration
        interpolator = AccelerateDecelerateInterpolator()
    }
    // The view is hidden on both end and cancel, and the caller's callback is told neither.
    val simpleCallback: (Boolean) -> Unit = {
        view.visibility = View.GONE
        callback?.invoke()
    }

    startAnimation(animator, simpleCallback)
}

/**
 * Fade out a fully opaque view over a set duration, then hide it
 */
fun animateFadeOut(
    view: View,
    duration: Long = DEFAULT_FADE_MS,
    callback: (() -> Unit)? = null
) {
    animateFadeOut(view, duration, 1f, callback)
}

/**
 * Crossfade a list of views into an in view
 * @param inView target view to fade in
 * @param outViews list of views to fade out
 */
fun <T : View> crossfade(
    inView: View,
    outViews: List<T>,
    duration: Long,
    callback: ((Boolean) -> Unit)? = null
): Animator {
    // This local list shadows the shared batch and holds only this crossfade's animators.
    val batch = mutableListOf<Animator>()
    for (view in outViews) {
        // Out views are not reset to alpha 1, so each one fades from whatever alpha it has now.
        view.visibility = View.VISIBLE
        val out = ObjectAnimator.ofFloat(view, View.ALPHA, 0f).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
        }
        batch.add(out)
    }

    inView.visibility = View.VISIBLE
    val inAnimator = ObjectAnimator.ofFloat(inView, View.ALPHA, 1f).apply {
        this.duration = duration
        interpolator = LinearInterpolator()
    }
    batch.add(inAnimator)

    val animatorSet = AnimatorSet()
    animatorSet.playTogether(batch)
    startAnimation(animatorSet, callback)
    // The returned set is also queued, so it starts with the shared batch. The caller can still
    // cancel it.
    return animatorSet
}

fun <T : View> crossfade(
    inView: View,
    outViews: List<T>,
    callback: ((Boolean) -> Unit)? = null
): Animator {
    return crossfade(inView, outViews, DEFAULT_FADE_MS, callback)
}

fun <T : View> crossfade(inView: View, outView: View, callback: ((Boolean) -> Unit)? = null): Animator {
    return crossfade(inView, listOf(outView), DEFAULT_FADE_MS, callback)
}

/**
 * Queue the animator to start with the current batch; the callback runs only once,
 * with true if the animation was cancelled
 */
fun startAnimation(animator: Animator, callback: ((Boolean) -> Unit)? = null) {
    // Android calls onAnimationEnd after onAnimationCancel, and API 26+ can call both end
    // overloads. This flag keeps the callback to one call, with true if the cancel came first.
    var finished = false
    val wrapper = { cancelled: Boolean ->
        if (!finished) {
            finished = true
            callback?.invoke(cancelled)
        }
    }

    // No listener is attached when there is no callback.
    callback?.let {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) = wrapper(false)

            override fun onAnimationEnd(animation: Animator) = wrapper(false)

            override fun onAnimationCancel(animation: Animator) = wrapper(true)

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {}
        })
    }

    addToBatch(animator)
}
