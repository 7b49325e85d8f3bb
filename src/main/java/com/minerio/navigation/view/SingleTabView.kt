/*
 * Holds one tab's content: a ReactScreenView as the tab root, with a ReactComponentStack drawn
 * over it for screens pushed or presented later, plus an ActivityRouter registered with
 * NavigationModule under the root screen's containerId. create() has to run before the other
 * calls, and it throws if the views already exist. destroy() tears the parts down and clears them,
 * after which create() can run again. A stack listener counts modal presentations and forwards
 * animation hooks. It also obscures the root while the stack is populated and reveals it when the
 * stack empties. obscure and reveal pause or resume the router and act on the stack when it holds
 * anything, else on the root.
 */
package com.minerio.navigation.view

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.facebook.react.ReactInstanceManager
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactComponentStack
import com.minerio.navigation.IReactContextProvider
import com.minerio.navigation.IRouter
import com.minerio.navigation.NavigationModule
import com.minerio.navigation.activity.ReactComponentActivity
import com.minerio.navigation.router.ActivityRouter
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.util.NavigationException
import com.minerio.navigation.util.sendScreenWillDestroy

class SingleTabView : FrameLayout {

  var componentView: ReactScreenView? = null
    private set

  var stackView: ReactComponentStack? = null
    private set

  var router: IRouter? = null
    private set

  private var screen: Screen? = null

  private var obscured = false

  /**
   * Only changes while eventListener is set, so presentations made with no listener attached are
   * not counted.
   */
  var presentCount = 0
    private set

  /**
   * Zero before create() and after destroy().
   */
  private val stackCount: Int
    get() = stackView?.stackCount ?: 0

  var eventListener: EventListener? = null

  private val stackEventListener: IReactComponentStack.EventListener = object : IReactComponentStack.EventListener() {
    override fun onBeforeModalPresented(source: IReactComponentStack) {
      eventListener?.also {
        presentCount++
        it.onPresentCountChanged(this@SingleTabView, presentCount)
      }
    }

    override fun onBeforeModalDismissed(source: IReactComponentStack) {
      eventListener?.also {
        presentCount--
        it.onPresentCountChanged(this@SingleTabView, presentCount)
      }
    }

    override fun onBeforeModalAnimation(source: IReactComponentStack) {
      eventListener?.onBeforeAnimation(this@SingleTabView, source.stackCount)
    }

    override fun onAfterModalAnimation(source: IReactComponentStack) {
      eventListener?.onAfterAnimation(this@SingleTabView, source.stackCount)
    }

    override fun onPopulated(source: IReactComponentStack) {
      // Once the stack has content the root screen is covered, so it gets its disappear event.
      componentView?.obscure()
    }

    override fun onAfterEmptied(source: IReactComponentStack) {
      componentView?.also { componentView ->
        // don't reveal screen if the activity is shutting down
        val activity = this@SingleTabView.context as? Activity
        // A context that is not an Activity counts as not finishing, so the root is revealed.
        if (!(activity?.isFinishing ?: false)) {
          componentView.reveal()
        } else {
          componentView.obscure()
        }
      }
    }

    override fun onAfterModalPresented(source: IReactComponentStack) {
      // Null, and so skipped, when the context is not a ReactComponentActivity.
      componentActivity?.onModalPresented()
    }

    override fun onAfterModalDismissed(source: IReactComponentStack) {
      componentActivity?.onModalDismissed()
    }
  }

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  /**
   * Dismisses through the router, passing its containerId as both screenId and containerId;
   * returns null and does nothing when no router exists.
   */
  fun popAll(promise: IPromise? = null, animated: Boolean = true): Unit? =
    router?.let {
      val bundle = Bundle().also { bundle ->
        bundle.putString("type", Pop.Type.Dismiss.propValue)
        bundle.putString("screenId", it.containerId)
        bundle.putString("containerId", it.containerId)
        bundle.putBoolean("animated", animated)
      }
      it.pop(Pop(bundle), promise ?: IPromise.none)
    }

  /**
   * Order: report and unmount the root, detach the listener and destroy the stack, unregister the
   * router, then clear all three references so that create() may run again.
   */
  fun destroy() {
    componentView?.also {
      sendScreenWillDestroy(it, screenId)
      it.unmount()
    }

    stackView?.also {
      it.removeListener(stackEventListener)
      it.destroy()
    }

    router?.also {
      NavigationModule.unregisterIfExists(it)
    }

    componentView = null
    stackView = null
    router = null
  }

  fun create(screen: Screen): SingleTabView {
    if (this.componentView != null || this.stackView != null) {
      throw NavigationException("SingleTabView already created!")
    }

    this.screen = screen
    val componentView = ReactScreenView(context)
    // this component is not instantiated via inflation, so its LayoutParams
    // need to be set manually
    val componentViewLayoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    componentView.layoutParams = componentViewLayoutParams
    // ToRoot pops become popAll, animated unless the animation override explicitly reports it
    // disabled; every other pop type goes to the default stack behaviour.
    val stackView: ReactComponentStack = object : ReactComponentStack(context) {
      override fun pop(options: Pop, promise: IPromise) {
        when (options.type) {
          Pop.Type.ToRoot ->
            this@SingleTabView.popAll(promise, options.animationOverride?.disabled() != true)
          else ->
            super.pop(options, promise)
        }
      }
    }
    // this component is not instantiated via inflation, so its LayoutParams
    // need to be set manually
    val stackViewLayoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    stackView.layoutParams = stackViewLayoutParams
    stackView.mainView = componentView
    // screen was assigned above, so the screenId getter, which is the root's containerId, does not
    // throw here.
    stackView.setId(screenId)
    stackView.addListener(stackEventListener)
    // add componentView first so that it's at index 0. this
    // ensures that stackView is drawn on top of componentView
    addView(componentView)
    addView(stackView)
    // Marking the root as a tab root makes ReactScreenView hide its back button.
    screen.flags[Screen.Flag.IsTabRoot.value] = true
    componentView.mount(reactInstanceManager, screen)
    this.componentView = componentView
    this.stackView = stackView
    // Any router already registered for this containerId is removed before the new one registers.
    NavigationModule.unregisterIfExists(screen.containerId)
    // Requires the context to be a ReactComponentActivity; any other context throws a
    // ClassCastException.
    val router: IRouter = ActivityRouter((context as ReactComponentActivity), screen.containerId, IRouter.Type.Tab, stackView)
    this.router = router
    NavigationModule.register(router)
    return this
  }

  fun obscure() {
    router?.also {
      NavigationModule.pause(it)
    }

    obscured = true

    // Only the top-most content gets the visibility change: the stack when it holds screens, else
    // the root.
    if (stackCount > 0) {
      stackView?.obscure()
    } else {
      componentView?.obscure()
    }
  }

  fun reveal() {
    router?.also {
      NavigationModule.resume(it)
    }

    obscured = false

    if (stackCount > 0) {
      stackView?.reveal()
    } else {
      componentView?.reveal()
    }
  }

  /**
   * Throws when read before create() has set the screen.
   */
  val screenId: String
    get() = screen!!.containerId

  private val reactInstanceManager: ReactInstanceManager
    get() = (context.applicationContext as IReactContextProvider).reactInstanceManager

  private val componentActivity: ReactComponentActivity?
    get() = context as? ReactComponentActivity

  /**
   * Every method has an empty default body, so an implementer overrides only what it needs.
   */
  interface EventListener {
    fun onPresentCountChanged(view: SingleTabView, presentCount: Int) {}
    fun onBeforeAnimation(view: SingleTabView, stackCount: Int) {}
    fun onAfterAnimation(view: SingleTabView, stackCount: Int) {}
  }
}
