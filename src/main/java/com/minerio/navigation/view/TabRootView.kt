/*
 * Hosts a bottom navigation bar over a content container and a full-size overlay, creating one
 * SingleTabView per tab the first time that tab is selected. configure must run before start,
 * because start builds the menu from the TabRoot and then sets the initial selection, which the
 * selection listener passes to switchTo. switchTo attaches the chosen tab, animates it in and
 * detaches the other tabs when the animation ends. It also records the tab in tabBackStack, which
 * back handling later pops. SwitchToTabEvent arrives through the navigation event bus and sets
 * tabSwitchedByEvent, so that switch is not reported to JavaScript as manual.
 */
package com.minerio.navigation.view

import android.animation.Animator
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.facebook.react.bridge.Arguments
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactComponentStack
import com.minerio.navigation.IReactComponentView
import com.minerio.navigation.IReactRootView
import com.minerio.navigation.IRouter
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.NavigationModule
import com.minerio.navigation.R
import com.minerio.navigation.anim.BottomNavAnimator
import com.minerio.navigation.anim.TabSwitchAnimator
import com.minerio.navigation.event.JsEvent
import com.minerio.navigation.event.NavigationEvent
import com.minerio.navigation.event.SwitchToTabEvent
import com.minerio.navigation.ext.visible
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.SetOverlay
import com.minerio.navigation.schema.types.TabRoot
import com.minerio.navigation.util.checkedRemoveFromParent
import com.minerio.navigation.util.navigationEventBus
import com.minerio.navigation.util.sendNavigationBridgeEvent
import com.minerio.navigation.util.sharedHandler
import org.greenrobot.eventbus.Subscribe

class TabRootView : CoordinatorLayout, IReactRootView {

  /**
   * Every constructor runs create(), so the layout, overlay and event bus registration exist
   * before any other member is used.
   */
  constructor(context: Context) : super(context) {
    create()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    create()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    create()
  }

  /**
   * Notifies the visible screen that the visibility of the bottom nav changed.
   */
  fun onTabVisibilityChanged(visible: Boolean) {
    // Returns without sending when no tab is visible yet or its component has no screen.
    val tabView = visibleTabView ?: return
    val screen = tabView.componentView?.screen ?: return
    val event = JsEvent.OnTabBarVisibilityChanged
    Log.d("NavigationEvent", """event='${event.value}' visible=$visible""")
    sendNavigationBridgeEvent(
      event.value, Arguments.makeNativeMap(
        Bundle().apply {
          putString("containerId", screen.containerId)
          putString("screenId", screen.screenId)
          putString("componentName", screen.componentName)
          putBoolean("visible", visible)
        }
      )
    )
  }

  /**
   * Reports a user tap that selects a different tab; switchTo skips it when the switch came from
   * SwitchToTabEvent.
   */
  private fun onTabSwitchedManually(index: Int) {
    val tabView = visibleTabView ?: return
    val screen = tabView.componentView?.screen ?: return
    val event = JsEvent.OnTabSwitchedManually
    Log.d("NavigationEvent", """event='${event.value}' visible=$visible""")
    sendNavigationBridgeEvent(
      event.value, Arguments.makeNativeMap(
        Bundle().apply {
          putString("containerId", screen.containerId)
          putString("screenId", screen.screenId)
          putString("componentName", screen.componentName)
          // tabIndex is sent as a double here, whereas sendOnTabPoppedToRootEvent sends it as an
          // int.
          putDouble("tabIndex", index.toDouble())
        }
      )
    )
  }

  /**
   * Set by configure; reading screenId or childScreenIds, or calling start, before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var root: TabRoot
  /**
   * Used only to pick the slide direction, so a first selection of index 0 slides in from the
   * left.
   */
  private var lastSelectedTabIndex: Int = 0
  /**
   * Animator of the running tab switch, cancelled when another switch starts and cleared by its
   * end callback.
   */
  private var currentAnimation: Animator? = null
  lateinit var contentContainer: ViewGroup
    private set
  lateinit var bottomNav: BottomNavigationView
    private set

  private lateinit var overlay: OverlayView

  private val bottomNavAnimator by lazy { BottomNavAnimator(this) }

  /**
   * Tracks the order in which tabs were selected during the lifetime of this container.
   * If any tabs are selected a second time, consider them to be the most recently seen tab.
   */
  private val tabBackStack: MutableList<Int> = mutableListOf()
  /**
   * Set by onEvent just before it changes the selection, and reset at the end of every switchTo
   * call.
   */
  private var tabSwitchedByEvent = false
  /**
   * Zero when no tab is visible yet.
   */
  val presentCount get() = visibleTabView?.presentCount ?: 0

  /**
   * A mapping of tab indexes to tab views.
   *
   * To reduce initial memory usage, we only added children views that are reachable. For example,
   * if the initial selected tab index is `0` (`Home` for example), we only add the child view at
   * index `0`.
   *
   * The reachable tab views are only created when the user selects a view at some index `i`. So,
   * it is possible that this map is sparse if the app chooses to select tabs out of order upon
   * start.
   */
  private val tabIndexToTabView = mutableMapOf<Int, SingleTabView>()
  private var visibleTabView: SingleTabView? = null
  /**
   * Assigned to each tab view as it is selected, so a change in any tab's present count reruns the
   * bottom nav animator.
   */
  private val eventListener = object : SingleTabView.EventListener {
    override fun onPresentCountChanged(view: SingleTabView, presentCount: Int) {
      bottomNavAnimator.update()
    }
  }

  override val stackView: IReactComponentStack? get() = visibleTabView?.stackView

  override val screenId: String get() = root.screenId

  override val childScreenIds: List<String> get() = root.tabs.map { it.screen.screenId }

  override fun backWithEmptyStack(): Boolean {
    // Let the visible tab's component handle back itself if it asks for it
    val stackView = stackView
    // JavaScript handles back only when the visible tab has nothing pushed and its screen sets
    // cancelDefaultBackPress; a missing router or blank screenId falls through to tab history.
    if (stackView != null && stackView.stackCount == 0) {
      visibleTabView?.let { visibleTabView ->
        if (visibleTabView.componentView?.screen?.cancelDefaultBackPress == true) {
          val router = visibleTabView.router
          val screenId = visibleTabView.componentView?.screenId
          if (router != null && !screenId.isNullOrBlank()) {
            NavigationModule.back(router, screenId)
            return true
          }
        }
      }
    }
    // Pop onto earlier tab in the history
    return popTabBackStack()
  }

  /**
   * A pushed top component is handled by its own stack, or else by a single router pop; otherwise
   * tab history is popped, and the activity handles back once history runs out. Every path except
   * router.pop resolves the promise here, including when top() is null.
   */
  override fun backFromJavascript(router: IRouter, promise: IPromise): Boolean {
    top()?.let { top ->
      if (top != visibleTabView?.componentView) {
        // One of our component stacks has stuff there
        if (top is IReactComponentStack && top.back(router)) {
          promise.resolve()
          return true
        }

        // The pop targets router.containerId, not this root's screenId.
        router.pop(
          Pop(
            Bundle().apply {
              putString("containerId", router.containerId)
              putString("type", Pop.Type.Single.propValue)
            }
          ),
          promise,
        )
        return true
      }

      if (!popTabBackStack()) {
        activity.onBackPressed()
      }
    }
    promise.resolve()
    return true
  }

  /**
   * Example: history [0, 2, 1] drops 1 and selects tab 2, leaving [0, 2]; switchTo(2) then re-adds
   * 2 at the end. With one entry or none, history is cleared, and false lets the caller leave.
   */
  private fun popTabBackStack() = run {
    if (tabBackStack.size > 1) {
      tabBackStack.removeAt(tabBackStack.size - 1)
      bottomNav.selectedItemId = tabBackStack.last()
      true
    } else {
      // Allow user to ultimately leave the app
      tabBackStack.clear()
      false
    }
  }

  fun configure(root: TabRoot) {
    this.root = root
  }

  override fun start(router: IRouter) {
    val resourceMapper =
      (context.applicationContext as NavigationApplication).resourceMapper
    // Menu item id and order are both the tab index, so it.order in the listener and
    // selectedItemId address the same tab.
    with(bottomNav.menu) {
      root.tabs.forEachIndexed { index, tab ->
        val item = add(Menu.NONE, index, index, tab.title)
        // Tabs with an empty image uri get no icon.
        if (tab.image.uri.isNotEmpty()) {
          item.icon = resourceMapper.drawable(context, tab.image.uri)
        }
      }
    }
    bottomNav.setOnItemSelectedListener {
      switchTo(it.order)
      true
    }
    // Set after the listener is installed, so the initial tab is created and shown through
    // switchTo.
    bottomNav.selectedItemId = root.initialTabIndex
  }

  override fun setOverlay(options: SetOverlay): Boolean = overlay.set(options)

  override fun removeOverlay() = overlay.remove()

  override val overlayVisible: Boolean get() = overlay.visible

  /**
   * Hidden tabs dismiss their modals first with false passed; the visible tab goes last and is the
   * only one given the promise.
   */
  override fun dismissAllModals(promise: IPromise) {
    tabIndexToTabView.values.forEach {
      if (it == visibleTabView) {
        // Process last
        return@forEach
      }
      it.stackView?.dismissAllModals(false)
    }
    visibleTabView?.stackView?.dismissAllModals(true, promise)
  }

  override val toastAnchorView: View get() = bottomNav

  /**
   * Unregisters from the bus first; only tab views that were ever selected exist to be destroyed.
   */
  override fun destroy() {
    navigationEventBus.unregister(this)
    tabIndexToTabView.values.forEach {
      it.destroy()
    }
    overlay.destroy()
  }

  /**
   * Handle [SwitchToTabEvent]: selects the requested tab, then either pops it to its root or
   * resolves with the visible screen.
   */
  @Subscribe
  fun onEvent(event: NavigationEvent) {
    if (event is SwitchToTabEvent) {
      // Marks the coming selection as programmatic, so switchTo neither reports a manual switch
      // nor pops a reselected tab.
      tabSwitchedByEvent = true
      bottomNav.selectedItemId = event.options.index
      visibleTabView?.let { view ->
        view.componentView?.screen?.let { screen ->
          val stackCount = view.stackView?.stackCount ?: 0
          // With popToRoot and at least one pushed screen, popAll takes over the promise and
          // auto-reject is cancelled. Otherwise the promise resolves with the visible screen's
          // ids. Neither branch runs if the visible tab has no screen.
          if (event.options.popToRoot && stackCount > 0) {
            event.cancelAutoReject()
            view.popAll(event.promise, animated = false)
          } else {
            event.resolve(
              Bundle().apply {
                putString("containerId", screen.containerId)
                putString("screenId", screen.screenId)
                putString("componentName", screen.componentName)
              }
            )
          }
        }
      }
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // Gives the animator the new vertical bounds before the children are laid out.
    bottomNavAnimator.update(bottom = bottom, top = top)
    super.onLayout(changed, left, top, right, bottom)
  }

  /**
   * Detached tab views stay in tabIndexToTabView, so switchTo can reattach them later without
   * recreating them.
   */
  private fun removeAllNonActiveViews() {
    allNonActiveViews().forEach {
      it.visible = false
      it.obscure()
      it.checkedRemoveFromParent()
    }
  }

  private fun allNonActiveViews(): List<SingleTabView> {
    val activeTabView = visibleTabView
    return tabIndexToTabView.values.filter { tabView ->
      tabView != activeTabView
    }
  }

  private fun switchTo(tabIndex: Int) {
    // The index must be within root.tabs, and the tab view is created only on its first selection.
    if (tabIndexToTabView[tabIndex] == null) {
      // we haven't stored the tab upto this point, create a new one
      val screen = root.tabs[tabIndex].screen
      tabIndexToTabView[tabIndex] = SingleTabView(activity).create(screen).apply {
        layoutParams = matchParent()
      }
    }

    // Example: going from tab 1 to tab 3 gives InTabRightOf, while selecting an equal or lower
    // index gives InTabLeftOf.
    val dir = if (tabIndex > lastSelectedTabIndex) {
      TabSwitchAnimator.Direction.InTabRightOf
    } else {
      TabSwitchAnimator.Direction.InTabLeftOf
    }
    lastSelectedTabIndex = tabIndex

    val view = tabIndexToTabView[tabIndex]
    view?.eventListener = eventListener
    if (view != null && view != visibleTabView) {
      currentAnimation?.cancel()
      // A view detached by removeAllNonActiveViews, or a new one, is added back to
      // contentContainer here.
      if (view.parent != contentContainer) {
        // Currently it is not in the external container as seen by the user. That means this is
        // the time we add it the external view layout
        view.checkedRemoveFromParent()
        contentContainer.addView(view)
      }
      visibleTabView = view
      currentAnimation = TabSwitchAnimator.create(
        type = TabSwitchAnimator.Type.Stagger,
        direction = dir,
        inView = view,
        outViews = allNonActiveViews(),
        callback = {
          if (!it) {
            // Animation has just ended
            currentAnimation = null
            // Cleanup runs only when the callback receives false, so outgoing views stay attached
            // while the animation runs.
            removeAllNonActiveViews()
            view.reveal()
          }
        }
      )

      if (!tabSwitchedByEvent) {
        onTabSwitchedManually(tabIndex)
      }

      // reveal runs at once as well as after the animation ends.
      view.reveal()
    } else if (!tabSwitchedByEvent && view != null) {
      // The visible tab was selected again manually, so pop it to its root
      if ((view.stackView?.stackCount ?: 0) > 0) {
        // A manual reselect of the visible tab pops it and notifies JavaScript only if something
        // is pushed.
        view.popAll()
        sendOnTabPoppedToRootEvent(tabIndex)
      }
    }
    // Runs for every selection, so history records the index even when the tab did not change.
    tabSwitchedByEvent = false
    pushTabIndex(tabIndex)
  }

  private fun create() {
    navigationEventBus.register(this)
    // The overlay is added after the inflated layout, so it is the last child and draws above the
    // bottom nav and content.
    LayoutInflater.from(context).inflate(R.layout.tab_container_view, this, true).also {
      bottomNav = findViewById(R.id.bottomNavigation)
      contentContainer = findViewById(R.id.contentContainer)
      OverlayView(context).also { overlayView ->
        overlayView.layoutParams = CoordinatorLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        )
        overlay = overlayView
        addView(overlayView)
      }
    }
  }

  override fun top(): IReactComponentView? {
    stackView?.let { stackView ->
      val pos = stackView.stackCount - 1
      // When the visible tab's stack is empty, pos is -1 and the method falls back to the tab's
      // own component.
      if (pos >= 0 && pos <= stackView.stackCount) {
        return stackView[pos]
      }
    }
    return visibleTabView?.componentView
  }

  private fun pushTabIndex(index: Int) {
    when (index) {
      // Selecting tab 0 clears history, so it becomes the only entry. Other indexes move to the
      // end without duplicates: [0, 2, 1] then 2 gives [0, 1, 2], and then 0 gives [0].
      0 -> tabBackStack.clear()
      else -> tabBackStack.remove(index)
    }
    tabBackStack.add(index)
  }

  /**
   * Throws ClassCastException if this view's context is not an AppCompatActivity.
   */
  private val activity: AppCompatActivity get() = context as AppCompatActivity

  private fun sendOnTabPoppedToRootEvent(index: Int) {
    val event = JsEvent.OnTabPoppedToRoot
    val tabId = root.tabs[index].id
    // Empty when the tab view at this index was never created.
    val containerId = tabIndexToTabView[index]?.screenId ?: ""

    // The log and bridge event are posted to sharedHandler, so they run later rather than inside
    // switchTo.
    sharedHandler.post {
      Log.d(
        "NavigationEvent",
        """event='${event.value}' tabIndex=$index tabId=$tabId containerId=$containerId"""
      )

      sendNavigationBridgeEvent(
        event.value,
        Arguments.makeNativeMap(
          Bundle().apply {
            putString("containerId", containerId)
            putString("tabId", tabId)
            putInt("tabIndex", index)
          }
        )
      )
    }
  }

  companion object {
    /**
     * Fills the parent in both directions and is applied to each newly created tab view.
     */
    private fun matchParent() = CoordinatorLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
  }
}
