/*
 * Wraps a ReactComponentStack so a whole stack of screens can be presented as one modal component,
 * taking its ids from the Present call. Stack operations are forwarded to the inner stack, while
 * mount registers this modal's router with NavigationModule and unmount removes it. The first
 * screens are not pushed at mount but once the stack view's height equals its parent's, or at once
 * in unit test mode, and then only through a post to the application's default handler.
 */
package com.minerio.navigation.view

import android.os.Handler
import android.view.View
import com.facebook.react.ReactInstanceManager
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactComponentStack
import com.minerio.navigation.IReactComponentView
import com.minerio.navigation.IReactContextProvider
import com.minerio.navigation.IRouter
import com.minerio.navigation.NavigationModule
import com.minerio.navigation.activity.ReactComponentActivity
import com.minerio.navigation.router.ActivityRouter
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.Present
import com.minerio.navigation.schema.calls.Replace
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.util.applyModalFlagsIfNecessary

class ModalStack(activity: ReactComponentActivity, private val present: Present) : IReactComponentView, IReactComponentStack {
  private val stackView = ReactComponentStack(activity)

  override val screenId get() = present.screenId
  override val containerId get() = present.containerId
  override val screen get() = stackView.top()?.screen

  /**
   * Reading this property always throws NotImplementedError.
   */
  override val componentName get() = throw NotImplementedError("not implemented.")
  override val view get() = stackView as View

  /**
   * Kept mutable for setRouterOverride; mount, unmount, obscure, reveal and back all read
   * whichever router is set when they run.
   */
  private var router: IRouter = ActivityRouter(activity, present.screenId, IRouter.Type.Modal, this)
  private val handler: Handler = (activity.application as IReactContextProvider).defaultHandler
  private val unitTestMode = (activity.application as IReactContextProvider).unitTestMode

  init {
    stackView.setId(present.screenId)
  }

  override val modal = true

  override fun addListener(listener: IReactComponentStack.EventListener) = stackView.addListener(listener)
  override fun removeListener(listener: IReactComponentStack.EventListener) = stackView.removeListener(listener)

  override fun find(screenId: String) = stackView.find(screenId)
  override fun get(index: Int) = stackView.get(index)
  override fun push(screens: List<Screen>, promise: IPromise) = stackView.push(screens, promise)
  override fun push(componentView: IReactComponentView, animation: Animation, promise: IPromise) = stackView.push(componentView, animation, promise)
  override fun pop(options: Pop, promise: IPromise) = stackView.pop(options, promise)
  override fun popTop(promise: IPromise, animationOverride: Animation?) = stackView.popTop(promise, animationOverride)
  override fun replace(options: Replace, promise: IPromise) = stackView.replace(options, promise)

  override var mainView: View?
    get() = stackView.mainView
    set(value) {
      stackView.mainView = value
    }
  override fun setId(id: String) = stackView.setId(id)
  override val stackCount: Int
    get() = stackView.stackCount
  override val destroyed: Boolean
    get() = stackView.destroyed
  override fun top(): IReactComponentView? = stackView.top()
  /**
   * The router argument is ignored; back always goes through this modal's own router.
   */
  override fun back(router: IRouter) = stackView.back(this.router)
  override fun cancelDefaultBackPress(): Boolean = stackView.cancelDefaultBackPress()

  override fun serialize() = stackView.serialize()

  override fun dismissAllModals(animated: Boolean, promise: IPromise) {
    stackView.dismissAllModals(animated, promise)
  }

  override fun obscure() {
    NavigationModule.pause(router)
    stackView.top()?.obscure()
  }

  /**
   * Reports false when the stack has no top screen.
   */
  override val obscured get() = stackView.top()?.obscured ?: false

  override fun reveal() {
    NavigationModule.resume(router)
    stackView.top()?.reveal()
  }

  override fun destroy() {
    stackView.destroy()
  }

  override fun mount(instanceManager: ReactInstanceManager, screen: Screen?) {
    NavigationModule.register(router)
    pushWhenParentBecomesAvailable()
  }

  override fun unmount() {
    NavigationModule.unregisterIfExists(router)
  }

  // Replaces the router used for this modal's navigation calls.
  fun setRouterOverride(override: IRouter) {
    router = override
  }

  companion object {
    /**
     * True only for a non-null view whose parent is a View of the same, positive height; for
     * example, parent and child both 0 pixels high before layout gives false.
     */
    private fun View?.heightMatchesParent(): Boolean {
      if (this != null) {
        val parent = parent as? View
        if (parent != null && parent.height == height) {
          if (height > 0) return true
        }
      }
      return false
    }
  }

  private fun pushWhenParentBecomesAvailable() {
    // Otherwise waits for layouts of the stack view until its height catches up with the parent's.
    if (unitTestMode || stackView.heightMatchesParent()) {
      pushInitial()
    } else {
      stackView.addOnLayoutChangeListener(layoutChanged)
    }
  }

  /**
   * Runs on every layout of the stack view until pushInitial removes it.
   */
  private val layoutChanged = object : View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
      if (view.heightMatchesParent()) {
        pushInitial()
      }
    }
  }

  /**
   * The listener is removed at once while the push waits for the posted block, so a further layout
   * before the block runs cannot queue a second push.
   */
  private fun pushInitial() {
    handler.post {
      applyModalFlagsIfNecessary(present.screens, this)
      // Marks the first presented screen as the modal root after the other flags are applied;
      // first throws if the Present call has no screens.
      present.screens.first().flags[Screen.Flag.IsModalRoot.value] = true
      push(present.screens, IPromise.none)
    }
    stackView.removeOnLayoutChangeListener(layoutChanged)
  }
}
