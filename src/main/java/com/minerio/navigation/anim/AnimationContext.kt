package com.minerio.navigation.anim

import android.animation.Animator
import android.view.View

/**
 * Contains all metadata to assist in tracking completion of animations.
 */

internal class AnimationContext(
    val view: View,
    val type: Type,
    val animation: Animator
) {

    // Once the animation ends or is canceled, the view is no longer tracked as having an active animation.
    private fun reset() {
        // A cancel is followed by an end callback, so reset runs twice for one animation and must
        // tolerate the view already being gone.
        activeAnimations.remove(view)
        log()
    }

    init {
        // Both end overloads and cancel lead to reset, so the view stops being tracked however the
        // animation finishes.
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator, isReverse: Boolean) = reset()
            override fun onAnimationEnd(animation: Animator) = reset()
            override fun onAnimationCancel(animation: Animator) = reset()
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
    }
}
