/*
 * Switches every non-null view to a hardware layer as soon as the listener is built, then, when
 * the animator ends or is canceled, schedules the switch back to no layer on sharedHandler and
 * reports the animator and the canceled flag to finishCallback.
 */
package com.minerio.navigation.anim

import android.animation.Animator
import android.view.View
import com.minerio.navigation.util.disableHardwareLayer
import com.minerio.navigation.util.enableHardwareLayer
import com.minerio.navigation.util.sharedHandler

class HardwareLayerAnimatorListener(
    private val views: Array<View?>,
    private val finishCallback: (Animator, Boolean) -> Unit
) : Animator.AnimatorListener {

    init {
        updateLayerType(View.LAYER_TYPE_HARDWARE)
    }

    override fun onAnimationStart(animator: Animator) {}

    override fun onAnimationEnd(animator: Animator) = finalize(animator, false)

    override fun onAnimationCancel(animator: Animator) = finalize(animator, true)

    override fun onAnimationRepeat(animator: Animator) {}

    private fun finalize(animator: Animator, canceled: Boolean) {
        // The layer reset is posted rather than run inline, so finishCallback runs before the
        // views leave their hardware layers.
        sharedHandler.post { updateLayerType(View.LAYER_TYPE_NONE) }
        finishCallback(animator, canceled)
    }

    private fun updateLayerType(type: Int) {
        views.forEach {
            when (type) {
                View.LAYER_TYPE_HARDWARE -> it?.enableHardwareLayer()
                else -> it?.disableHardwareLayer()
            }
        }
    }
}
