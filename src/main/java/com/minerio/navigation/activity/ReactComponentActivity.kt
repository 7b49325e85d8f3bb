/*
 * An Android activity that hosts a React Native root view inside a coordinator layout. It passes
 * host lifecycle, back, key, new-intent, activity-result and permission events to the shared React
 * instance manager. On creation it subscribes to the navigation event bus and builds its layout,
 * which calls setRoot with the launch intent's extras. setRoot builds a stack, tab or empty root
 * view, swaps it in with a crossfade, then creates and registers a router with NavigationModule.
 * Bus events drive overlays and toast messages, and finish the activity on duplicate routers or a
 * JS reload.
 */
package com.minerio.navigation.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.facebook.infer.annotation.Assertions
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Callback
import com.facebook.react.devsupport.DoubleTapReloadRecognizer
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactComponentStack
import com.minerio.navigation.IReactContextProvider
import com.minerio.navigation.IReactRootView
import com.minerio.navigation.IRouter
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.NavigationModule
import com.minerio.navigation.event.DismissAllMessagesEvent
import com.minerio.navigation.event.DismissMessageEvent
import com.minerio.navigation.event.DuplicateRouterRegistered
import com.minerio.navigation.event.NavigationEvent
import com.minerio.navigation.event.ReloadJsEvent
import com.minerio.navigation.event.RemoveOverlayEvent
import com.minerio.navigation.event.SetGlobalToastVisibilityEvent
import com.minerio.navigation.event.SetOverlayEvent
import com.minerio.navigation.event.ShowMessageEvent
import com.minerio.navigation.ext.crossfade
import com.minerio.navigation.router.ActivityRouter
import com.minerio.navigation.schema.Extras
import com.minerio.navigation.schema.calls.SetRoot
import com.minerio.navigation.schema.types.StackRoot
import com.minerio.navigation.schema.types.TabRoot
import com.minerio.navigation.util.navigationEventBus
import com.minerio.navigation.util.sendRootSettledEvent
import com.minerio.navigation.view.EmptyRootView
import com.minerio.navigation.view.RootFrameLayout
import com.minerio.navigation.view.StackRootView
import com.minerio.navigation.view.TabRootView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// React context accessors are delegated to the navigation application.
open class ReactComponentActivity :
  AppCompatActivity(),
  DefaultHardwareBackBtnHandler,
  PermissionAwareActivity,
  IReactContextProvider by NavigationApplication.instance {
  /**
   * The root view on screen, replaced only through setRoot; screenId, componentStack and the
   * default router are all read from it.
   */
  var rootView: IReactRootView? = null
    private set

  /**
   * Rebuilt by every setRoot call, so it is null only until the first root is set.
   */
  var router: IRouter? = null

  private lateinit var mainLayout: CoordinatorLayout
  private val doubleTapReloadRecognizer = DoubleTapReloadRecognizer()
  private var permissionListener: PermissionListener? = null
  /**
   * Built in onRequestPermissionsResult, then run and cleared at the next onResume, so the
   * permission listener is called while the activity is resumed.
   */
  private var permissionsCallback: Callback? = null
  private val toasts = Toasts()

  /**
   * Starts true and is false only between onResume and onPause.
   */
  var paused = true
    private set

  private val reactNativeHost: ReactNativeHost
    get() = (application as IReactContextProvider).nativeHost

  open val screenId: String
    get() = rootView?.screenId ?: "INVALID_SCREEN_ID"

  open val componentStack: IReactComponentStack?
    get() = rootView?.stackView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    NavigationApplication.instance.onReactActivityCreated()
    // Subscribes before the layout is built, so this activity is already a subscriber when setRoot
    // posts to the bus during initialize.
    navigationEventBus.register(this)
    setContentView(initialize())
  }

  override fun onPause() {
    super.onPause()
    paused = true
    router?.let { NavigationModule.pause(it) }
    try {
      // Pauses the shared host only when the React context's current activity is this one, so
      // pausing a background activity leaves another activity's host running.
      reactContext?.let {
        if (it.currentActivity == this) {
          reactNativeHost.reactInstanceManager?.onHostPause(this)
        }
      }
    } catch (_: IllegalArgumentException) {
    }
    // When finishing, the root view is destroyed here, before onDestroy runs.
    if (isFinishing) {
      rootView?.destroy()
    }
  }

  override fun onResume() {
    super.onResume()
    toasts.activityRootView = mainLayout
    paused = false
    router?.let { NavigationModule.resume(it) }
    // Passing this as the back button handler lets React call invokeDefaultOnBackPressed when JS
    // does not consume back.
    reactNativeHost.reactInstanceManager?.onHostResume(this, this)
    // Runs the deferred permission result once and clears it, so a second resume does not repeat
    // it.
    permissionsCallback?.let {
      it.invoke()
      permissionsCallback = null
    }
  }

  override fun onDestroy() {
    (applicationContext as NavigationApplication).onReactActivityDestroyed()
    super.onDestroy()
    navigationEventBus.unregister(this)
    router?.let {
      NavigationModule.unregisterIfExists(it.containerId)
    }
    componentStack?.destroy()
    reactNativeHost.reactInstanceManager?.onHostDestroy(this)
    toasts.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (reactNativeHost.hasInstance()) {
      reactNativeHost.reactInstanceManager.onActivityResult(this, requestCode, resultCode, data)
    }
  }

  /**
   * Back is tried in order: an open overlay swallows it, then the component stack, then
   * onNavigateBack, then the system default; with no router set nothing happens.
   */
  override fun onBackPressed() {
    // Hardware back is ignored while the overlay is visible.
    if (rootView?.overlayVisible == true) {
      return
    }
    router?.let {
      if (componentStack?.back(it) != true && !onNavigateBack()) {
        super.onBackPressed()
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    val hasInstance = reactNativeHost.hasInstance()
    if (hasInstance) {
      // With a live React instance the intent goes only to it; otherwise the activity's default
      // handling runs.
      reactNativeHost.reactInstanceManager.onNewIntent(intent)
    } else {
      super.onNewIntent(intent)
    }
  }

  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
    // Only in developer mode with a live instance: the menu key opens dev options and a double tap
    // of R reloads JS, and both consume the key.
    if (reactNativeHost.hasInstance() && reactNativeHost.useDeveloperSupport) {
      if (keyCode == KeyEvent.KEYCODE_MENU) {
        reactNativeHost.reactInstanceManager.showDevOptionsDialog()
        return true
      }
      val didDoubleTapR: Boolean = Assertions.assertNotNull(doubleTapReloadRecognizer)
        .didDoubleTapR(keyCode, currentFocus)
      if (didDoubleTapR) {
        reactNativeHost.reactInstanceManager.devSupportManager.handleReloadJS()
        return true
      }
    }
    return super.onKeyUp(keyCode, event)
  }

  override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
    return super.onKeyLongPress(keyCode, event)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // The listener is dropped only when it returns true, so a listener that returns false also
    // gets later results.
    permissionsCallback = Callback {
      permissionListener?.let {
        if (it.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
          permissionListener = null
        }
      }
    }
  }

  fun onModalPresented() {
    toasts.onModalPresented()
  }

  fun onModalDismissed() {
    toasts.onModalDismissed()
  }

  override fun invokeDefaultOnBackPressed() {
    // Skips this class's overlay and stack checks and goes straight to the system back behaviour.
    super.onBackPressed()
  }

  override fun requestPermissions(
    permissions: Array<String>,
    requestCode: Int,
    listener: PermissionListener,
  ) {
    // A newer request replaces any earlier listener that has not yet been answered.
    permissionListener = listener
    super.requestPermissions(permissions, requestCode)
  }

  /**
   * Throws if read before setRoot has created a router.
   */
  val containerId: String
    get() = router!!.containerId

  protected open fun onNavigateBack(): Boolean {
    // Returns false with no root view, which lets onBackPressed fall through to the system
    // default.
    return rootView?.backWithEmptyStack() ?: false
  }

  protected open fun onNavigationEvent(event: NavigationEvent) {
    when (event) {
      is SetOverlayEvent -> {
        // Resolves with the overlay screen's bundle when the root view accepts it; rejects when it
        // refuses or there is no root view.
        if (rootView?.setOverlay(event.options) == true) {
          val bundle = Bundle().apply {
            putAll(event.options.screen.toBundle())
          }
          event.resolve(bundle)
        } else {
          event.reject()
        }
      }
      is RemoveOverlayEvent -> {
        rootView?.removeOverlay()
        // Resolves even when there is no root view to remove from.
        event.resolve()
      }
      is ShowMessageEvent,
      is DismissMessageEvent,
      is DismissAllMessagesEvent,
      is SetGlobalToastVisibilityEvent,
      -> {
        toasts.onNavigationEvent(event)
      }
      is DuplicateRouterRegistered -> {
        // Identity check: every other subscribed activity holding the duplicate finishes, and it
        // unregisters first so it gets no further events.
        if (event.sender !== this) {
          Log.e("NavigationModule", "ReactComponentActivity with duplicate router finishing")
          navigationEventBus.unregister(this)
          finish()
        }
      }
      is ReloadJsEvent -> {
        // A JS reload finishes every subscribed activity.
        finish()
      }
    }
  }

  open fun createRootView(extras: Bundle): IReactRootView {
    return when {
      // Stack is checked before tab, so a bundle with both keys yields a stack root; with neither,
      // an empty root is used.
      extras.containsKey(Extras.STACK_ROOT) -> {
        StackRootView(this).apply {
          configure(extras.getParcelable<StackRoot>(Extras.STACK_ROOT)!!)
        }
      }
      extras.containsKey(Extras.TAB_ROOT) -> {
        TabRootView(this).apply {
          configure(extras.getParcelable<TabRoot>(Extras.TAB_ROOT)!!)
        }
      }
      else -> EmptyRootView(this)
    }
  }

  fun setRoot(options: SetRoot, promise: IPromise) {
    // Throws if the intent built by the factory has no extras.
    setRoot(NavigationApplication.instance.intentFactory.get(this, options).extras!!, promise)
  }

  // Main root bundle entry point, handles navigator and react transition concerns
  fun setRoot(extras: Bundle, promise: IPromise = IPromise.none) {
    toasts.onAllModalsDismissed()
    // Detaches from the old stack here and re-attaches at the end, so modal events reach the
    // toasts only from the current stack.
    componentStack?.removeListener(stackEventListener)

    val newRootView = createRootView(extras)

    val resolution = Bundle().apply {
      // The promise result carries the new root's screen id and its child screen ids.
      putString("containerId", newRootView.screenId)
      putStringArrayList(
        "screenIds",
        ArrayList(newRootView.childScreenIds),
      )
    }

    (newRootView as View).layoutParams = matchParent()
    // i stays -1 without an old root, so the view goes in at index 0; with the old root at index 2
    // it goes in at 3, directly after it.
    var i = -1
    rootView?.let { i = mainLayout.indexOfChild(it as View) }
    mainLayout.addView(newRootView, i + 1)

    val oldRootView = rootView
    val oldRouter = router

    // References switch before the transition starts, because createRouter reads screenId and
    // componentStack from the new root.
    rootView = newRootView
    toasts.reactRootView = newRootView
    router = createRouter()

    if (oldRootView != null) {
      // With an old root, the promise resolves only when the transition ends, after which the old
      // view is removed and destroyed and its router unregistered.
      runRootViewTransition(oldRootView, newRootView) {
        promise.resolve(resolution)
        mainLayout.removeView(oldRootView as View)
        oldRootView.destroy()
        oldRouter?.let(NavigationModule::unregisterIfExists)

        sendRootSettledEvent(newRootView)
      }
    }

    // If the new screen id is already registered, other activities are told to finish and the
    // stale entry is removed before this router registers.
    if (NavigationModule.registered(screenId)) {
      navigationEventBus.post(DuplicateRouterRegistered(this))
      NavigationModule.unregisterIfExists(screenId)
    }

    router?.let {
      NavigationModule.register(it)
      newRootView.start(it)
    }

    // Reapplies the last overlay NavigationModule holds, so an overlay survives a root change.
    NavigationModule.lastOverlay?.let {
      newRootView.setOverlay(it)
    }

    componentStack?.addListener(stackEventListener)

    if (oldRootView == null) {
      // Without an old root there is no transition, so the promise resolves at once.
      promise.resolve(resolution)
    }

    onRootViewInitialized(oldRootView, newRootView)
  }

  protected open fun createRouter(): IRouter {
    // The default router is a stack router keyed by the root's screen id.
    return ActivityRouter(this, screenId, IRouter.Type.Stack, componentStack)
  }

  protected open fun runRootViewTransition(
    oldRootView: IReactRootView,
    newRootView: IReactRootView,
    completion: (Boolean) -> Unit,
  ) {
    // Overrides must call completion, or setRoot never resolves its promise or removes the old
    // root.
    crossfade<View>(newRootView as View, oldRootView as View, completion)
  }

  protected open fun onRootViewInitialized(
    oldRootView: IReactRootView?,
    newRootView: IReactRootView,
  ) {}

  /**
   * MAIN_ORDERED queues delivery on the main thread even when posting from it, so an event posted
   * inside setRoot is handled after setRoot returns.
   */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  internal fun onNavigationEventInternal(event: NavigationEvent) {
    onNavigationEvent(event)
  }

  private fun initialize(): FrameLayout {
    val rootLayout = RootFrameLayout(this)

    // mainLayout must be assigned before setRoot, which adds root views to it; launch without
    // extras gives an empty bundle and so an empty root.
    mainLayout = CoordinatorLayout(this)
    mainLayout.layoutParams = matchParent()
    rootLayout.addView(mainLayout)

    val extras = intent.extras ?: Bundle()
    setRoot(extras)

    decorateMainLayout(mainLayout)

    return rootLayout
  }

  protected open fun decorateMainLayout(mainLayout: CoordinatorLayout) {}

  /**
   * Forwards modal presented and dismissed events from the current stack to the toasts.
   */
  private val stackEventListener =
    object : IReactComponentStack.EventListener() {
      override fun onAfterModalPresented(source: IReactComponentStack) {
        this@ReactComponentActivity.onModalPresented()
      }

      override fun onAfterModalDismissed(source: IReactComponentStack) {
        this@ReactComponentActivity.onModalDismissed()
      }
    }

  companion object {
    /**
     * Fills the parent in both directions; used for the main layout and each root view.
     */
    private fun matchParent(): FrameLayout.LayoutParams {
      return FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
    }
  }
}
