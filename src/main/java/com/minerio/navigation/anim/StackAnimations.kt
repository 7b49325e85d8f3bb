/*
 * Builds the animator for a stack transition: the top view is set to a start position or alpha
 * chosen by the animation type and animated to one end value, and horizontal slides also shift the
 * view beneath by an eighth of the stack width in a combined set. Each animator is recorded in
 * activeAnimations under its view. The result is returned unstarted, with the finalizer handed to
 * the listener attached to it.
 */
package com.minerio.navigation.anim

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.Log
import android.util.Property
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import com.minerio.navigation.ext.setVisible
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.schema.types.Animation.Interpolator.*
import com.minerio.navigation.schema.types.Animation.Type.*
import com.minerio.navigation.util.resetTransform

/**
 * Manages animator creation using expanded convenience animation types
 */
internal val activeAnimations: MutableMap<View, AnimationContext> = mutableMapOf()

/**
 * Logs how many views have an entry in activeAnimations; called after each add.
 */
internal fun log() = Log.d("ReactComponentStack", "extension animation count=${activeAnimations.size}")

/**
 * Cancels a view's recorded animator only when it was tagged Bottom; a Top entry keeps running and
 * is overwritten by the next add.
 */
private fun cancelExisting(view: View) {
    activeAnimations[view]?.let {
        if (it.type == Type.Bottom) {
            it.animation.cancel()
        }
    }
}

private fun add(view: View, type: Type, animator: Animator) {
    activeAnimations[view] = AnimationContext(view, type, animator)
    log()
}

fun createStackAnimator(
    stackView: View,
    topView: View,
    bottomView: View?,
    animation: Animation,
    finalizer: (animator: Animator, cancel: Boolean) -> Unit
): Animator {
    // Stops a bottom-slide animator recorded for this view before its properties are set below.
    cancelExisting(topView)
    // endValue is the value the animator runs property to; the top view starts from
    // startTranslationX, startTranslationY and startAlpha.
    var endValue = stackView.height.toFloat()
    var startTranslationX = stackView.width.toFloat()
    var duration = animation.duration
    var property: Property<View, Float> = View.TRANSLATION_Y
    val currentTranslationX = topView.translationX
    var startTranslationY = topView.translationY
    var startAlpha = topView.alpha
    // For example, with a 1080-wide stack SlideInLeft starts the view at translationX 1080 and
    // animates it to 0, while SlideOutLeft goes from 0 to -1080; types that do not slide
    // horizontally keep the current translationX.
    when (animation.type) {
        None, NoneOut ->
        {
            // None and NoneOut snap translationY to 0 with zero duration, finishing the transition
            // at once.
            duration = 0L
            endValue = 0f
            startTranslationX = currentTranslationX
        }
        SlideInLeft -> {
            endValue = 0f
            property = View.TRANSLATION_X
        }
        SlideOutRight -> {
            endValue = startTranslationX
            startTranslationX = 0f
            property = View.TRANSLATION_X
        }
        SlideInRight -> {
            startTranslationX = -startTranslationX
            endValue = 0f
            property = View.TRANSLATION_X
        }
        SlideOutLeft -> {
            endValue = -startTranslationX
            startTranslationX = 0f
            property = View.TRANSLATION_X
        }
        SlideUp -> {
            startTranslationY = stackView.height.toFloat()
            startTranslationX = currentTranslationX
            endValue = 0f
            property = View.TRANSLATION_Y
        }
        SlideDown -> {
            // Runs from 0 down to the stack height, because endValue keeps its default.
            startTranslationY = 0f
            startTranslationX = currentTranslationX
            property = View.TRANSLATION_Y
        }
        FadeIn -> {
            endValue = 1.0f
            startTranslationX = currentTranslationX
            startAlpha = 0.0f
            property = View.ALPHA
        }
        FadeOut -> {
            endValue = 0.0f
            startTranslationX = currentTranslationX
            startAlpha = 1.0f
            property = View.ALPHA
        }
        else -> {
            endValue = 0f
            startTranslationX = currentTranslationX
        }
    }
    // Start values must be set before the animator is built, since ofFloat with only an end value
    // reads its start from the view when it starts.
    topView.translationX = startTranslationX
    topView.translationY = startTranslationY
    topView.alpha = startAlpha
    topView.setVisible(true)
    val topAnimator = ObjectAnimator.ofFloat(topView, property, endValue).apply {
        this.interpolator = when (animation.interpolator) {
            Linear -> LinearInterpolator()
            Accelerate -> AccelerateInterpolator()
            Decelerate -> DecelerateInterpolator()
            AccelerateDecelerate -> AccelerateDecelerateInterpolator()
            Overshoot -> OvershootInterpolator(0.8f)
        }
        this.duration = duration
    }
    add(topView, Type.Top, topAnimator)
    // With no bottom view, or a bottom view that is the same object as the top view, the top
    // animator is returned alone.
    val final = if (bottomView != null && bottomView != topView) {
        bottomView.setVisible(true)
        if (!animation.disabled()) {
            addViewBelowAnimationIfNecessary(stackView, bottomView, topAnimator, animation.type)
        } else {
            // When animation.disabled() is true the bottom view is reset rather than animated.
            bottomView.resetTransform()
            topAnimator
        }
    } else {
        topAnimator
    }
    // bottomView may be null in the array passed to the listener.
    final.addListener(
        HardwareLayerAnimatorListener(
            arrayOf(topView, bottomView),
            finalizer
        )
    )
    return final
}

/**
 * Only the four horizontal slide types get a bottom animator, with the top's duration, a linear
 * interpolator and a set playing both together.
 */
private fun addViewBelowAnimationIfNecessary(
    stackView: View,
    bottomView: View,
    topAnimation: Animator,
    type: Animation.Type
): Animator {
    cancelExisting(bottomView)
    // Horizontal slide types also move the bottom view; all other types reset it
    val denominator = 8
    // Integer division happens before conversion: widths 1080 and 1085 both give 135.
    val bottomTranslation = (stackView.width / denominator).toFloat()
    val bottomEndTranslationX: Float
    val bottomStartTranslationX: Float
    when (type) {
        SlideInLeft -> {
            bottomStartTranslationX = 0f
            bottomEndTranslationX = -bottomTranslation
        }
        SlideOutRight -> {
            bottomStartTranslationX = -bottomTranslation
            bottomEndTranslationX = 0f
        }
        SlideInRight -> {
            bottomStartTranslationX = 0f
            // For SlideInRight the top enters from -1080 while the bottom moves from 0 to 135 +
            // 1080 = 1215, off the right edge.
            bottomEndTranslationX = bottomTranslation + stackView.width
        }
        SlideOutLeft -> {
            bottomStartTranslationX = bottomTranslation + stackView.width
            bottomEndTranslationX = 0f
        }
        else -> {
            bottomView.resetTransform()
            return topAnimation
        }
    }
    bottomView.translationX = bottomStartTranslationX
    val bottomAnimator = ObjectAnimator.ofFloat(bottomView, View.TRANSLATION_X, bottomEndTranslationX).apply {
        duration = topAnimation.duration
        interpolator = LinearInterpolator()
    }
    add(bottomView, Type.Bottom, bottomAnimator)
    return AnimatorSet().apply {
        playTogether(topAnimation, bottomAnimator)
    }
}
