/*
 * Hosts a root navigation stack with an overlay layer above it, both filling a CoordinatorLayout.
 * Modal, top and teardown calls go to the ReactComponentStack and overlay calls go to the
 * OverlayView, while back and start requests are answered without doing anything.
 */
package com.minerio.navigation.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactRootView
import com.minerio.navigation.IRouter
import com.minerio.navigation.NavigationModule
import com.minerio.navigation.ext.visible
import com.minerio.navigation.schema.calls.SetOverlay

class EmptyRootView : CoordinatorLayout, IReactRootView {
  override lateinit var stackView: ReactComponentStack

  private lateinit var overlay: OverlayView
  override val toastAnchorView: View? get() = null
  override val childScreenIds = emptyList<String>()
  override val screenId = NavigationModule.nextScreenId("splashRoot")

  override fun backFromJavascript(router: IRouter, promise: IPromise) = false
  override fun backWithEmptyStack() = false
  override fun start(router: IRouter) {}

  /**
   * Both children exist here because every constructor runs create before any interface method can
   * be called.
   */
  override fun destroy() {
    stackView.destroy()
    overlay.destroy()
  }

  override fun top() = stackView.top()

  /**
   * Returns false without pushing when the overlay already holds screens and the options say to
   * reject on conflict.
   */
  override fun setOverlay(options: SetOverlay) = overlay.set(options)
  override fun removeOverlay() {
    overlay.remove()
  }

  override fun dismissAllModals(promise: IPromise) {
    stackView.dismissAllModals(true, promise) // always animate if there are views to show/hide
  }

  /**
   * Follows the overlay's own visibility, which its stack listener switches on when screens are
   * pushed and off once the stack empties.
   */
  override val overlayVisible get() = overlay.visible

  constructor(context: Context) : super(context) {
    create()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    create()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    create()
  }

  /**
   * The overlay is added after the stack, so it sits later in child order and draws on top of it.
   */
  private fun create() {
    stackView = ReactComponentStack(context).apply {
      layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    overlay = OverlayView(context).apply {
      layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    addView(stackView)
    addView(overlay)
  }
}
