/*
 * Builds the animator for a tab switch: Crossfade is delegated to the crossfade extension with a
 * 150 ms duration, while Stagger fades and slides each outgoing view one way as the incoming view
 * fades and slides in from the opposite side, all over 180 ms. Direction sets the sign of the
 * slide, a quarter of the parent's width. The stagger animator is passed to startAnimation with
 * the callback before it is returned.
 */
package com.minerio.navigation.anim

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.minerio.navigation.ext.crossfade
import com.minerio.navigation.ext.startAnimation

/**
 * TabSwitchAnimator contains logic and configuration for animating tab switches.
 */
object TabSwitchAnimator {
    enum class Type {
        Crossfade,
        Stagger;
    }

    enum class Direction {
        InTabLeftOf,
        InTabRightOf,
    }

    /**
     * Dispatches on type; direction is only used by Stagger.
     */
    fun <T : View> create(
        type: TabSwitchAnimator.Type,
        direction: Direction,
        inView: View,
        outViews: List<T>,
        callback: (cancel: Boolean) -> Unit
    ): Animator {
        return when (type) {
            Type.Crossfade -> crossfade(inView, outViews, Crossfade.DURATION_MS, callback)
            Type.Stagger -> stagger(
                direction,
                inView,
                outViews,
                callback
            )
        }
    }

    private object Crossfade {
        const val DURATION_MS = 150L
    }

    private object Stagger {
        const val DURATION_MS = 180L

        // How much of the screen to move the elements during the animation.
        const val TRANSLATE_SCREEN_PERCENT = 0.25f
        val INTERPOLATOR = DecelerateInterpolator()
    }

    /**
     * The stagger animation works in three parts:
     * 1. fade + translate the "out" views out of their position. The initial translation depends on Direction.
     * 2. set the "in" view alpha to 0, translate to the side
     * 3. fade + translate the "in" view in to screen
     */
    private fun <T : View> stagger(
        direction: Direction,
        inView: View,
        outViews: List<T>,
        callback: (cancel: Boolean) -> Unit
    ): Animator {
        val translationMultiplier = when (direction) {
            Direction.InTabRightOf -> 1
            Direction.InTabLeftOf -> -1
        }.toFloat()
        // Throws if inView's parent is null or not a View. With a parent 1000 wide and
        // InTabRightOf this is 250: outgoing views move to -250 and the incoming view starts at
        // 250; InTabLeftOf flips both signs.
        val translateXSize = Stagger.TRANSLATE_SCREEN_PERCENT * (inView.parent as View).width * translationMultiplier

        val outs = mutableListOf<Animator>()
        for (outView in outViews) {
            // Out views are reset to fully visible and untranslated so each one animates from a
            // known state, whatever an earlier switch left behind.
            outView.apply {
                alpha = 1F
                translationX = 0F
            }
            outs.add(
                ObjectAnimator.ofFloat(outView, View.ALPHA, 0F).apply {
                    duration = Stagger.DURATION_MS
                    interpolator = Stagger.INTERPOLATOR
                }
            )
            outs.add(
                ObjectAnimator.ofFloat(outView, View.TRANSLATION_X, -translateXSize).apply {
                    duration = Stagger.DURATION_MS
                    interpolator = Stagger.INTERPOLATOR
                }
            )
        }
        // With an empty outViews list this set is empty and only the incoming view animates.
        val outAnimator = AnimatorSet().apply { playTogether(outs) }

        inView.apply {
            // The in view is made visible but hidden by alpha 0 before its animators start.
            visibility = View.VISIBLE
            alpha = 0F
            translationX = translateXSize
        }
        val inAnimator = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(inView, View.ALPHA, 1F).apply {
                    duration = Stagger.DURATION_MS
                    interpolator = Stagger.INTERPOLATOR
                },
                ObjectAnimator.ofFloat(inView, View.TRANSLATION_X, 0F).apply {
                    duration = Stagger.DURATION_MS
                    interpolator = Stagger.INTERPOLATOR
                }
            )
        }

        // All out and in animators run at once over the same 180 ms.
        val animator = AnimatorSet().apply {
            playTogether(outAnimator, inAnimator)
        }.also { startAnimation(it, callback) }
        return animator
    }
}
