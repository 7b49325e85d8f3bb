/*
 * Hosts one navigation screen's React component as a root view, starting it with the screen's
 * props plus its screenId and containerId and stopping it again on unmount. An obscured flag,
 * which starts true, is flipped by reveal and obscure, so each real change sends exactly one
 * appear or disappear event to JS. A companion counter, shared by all instances, rises and falls
 * by at most one per instance through the attached flag. Instance state carries the Screen, and a
 * restore unmounts and mounts again through the application's instance manager. Each ACTION_DOWN
 * location seen is kept in one shared object so that it can later be replayed as a cancel.
 */
package com.minerio.navigation.view

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.minerio.navigation.IReactComponentView
import com.minerio.navigation.IReactContextProvider
import com.minerio.navigation.event.JsEvent
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.util.sendNavigationBridgeEvent

open class ReactComponentView : ReactRootView, IReactComponentView {
  override var screen: Screen? = null
    internal set
  /**
   * Starting as true means the first reveal() after mount sends OnScreenDidAppear.
   */
  override var obscured = true
    protected set
  /**
   * Guards the shared count, so repeated starts or unmounts of one view move it by one at most.
   */
  private var attached = false

  constructor(context: Context?) : super(context)
  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

  override val componentName: String
    get() = screen?.componentName ?: ""

  override fun mount(instanceManager: ReactInstanceManager, screen: Screen?) {
    // A null screen throws here; past this line the parameter is smart-cast to non-null for the
    // reads below.
    this.screen = screen!!
    val componentName = componentName
    val bundle = Bundle()
    // passProps go in first, so the screenId and containerId written next override any same-named
    // keys in them.
    bundle.putAll(screen.passProps)
    bundle.putString("screenId", screen.screenId)
    bundle.putString("containerId", screen.containerId)
    // This resolves to the three-argument override below, which also bumps the shared count.
    startReactApplication(instanceManager, componentName, bundle)
  }

  override fun unmount() {
    unmountReactApplication()
  }

  override fun obscure() {
    // Repeated obscure() calls emit nothing after the first, since the flag is already set.
    if (!obscured) {
      obscured = true
      sendVisibilityEvent(JsEvent.OnScreenDidDisappear)
    }
  }

  override fun reveal() {
    if (obscured) {
      obscured = false
      sendVisibilityEvent(JsEvent.OnScreenDidAppear)
    }
  }

  override fun serialize(): Bundle {
    return Bundle().also { bundle ->
      bundle.putString("screenId", screenId)
      bundle.putString("componentName", componentName)
      // Marks the bundle as a plain component entry, as opposed to other serialized view types.
      bundle.putString("type", SERIALIZED_TYPE)
    }
  }

  override fun startReactApplication(reactInstanceManager: ReactInstanceManager?, moduleName: String?) {
    // The two-argument form is refused, so every start goes through the overload that passes
    // initial props and updates the count.
    throw NotImplementedError("startReactApplication(reactInstanceManager, componentName) not supported")
  }

  override fun startReactApplication(reactInstanceManager: ReactInstanceManager?, moduleName: String?, initialProperties: Bundle?) {
    // A null props bundle is replaced by an empty one before the root view starts.
    super.startReactApplication(reactInstanceManager, moduleName, initialProperties ?: Bundle())
    inc()
  }

  override fun unmountReactApplication() {
    super.unmountReactApplication()
    dec()
  }

  override val screenId: String
    get() = screen?.screenId ?: ""

  override val containerId: String
    get() = screen?.containerId ?: ""

  override val view: View
    get() = this

  /**
   * The saved state is a Bundle holding the Screen and the parent's own state under separate keys;
   * onRestoreInstanceState reads both back.
   */
  override fun onSaveInstanceState(): Parcelable {
    return Bundle().also { bundle ->
      bundle.putParcelable(EXTRA_SCREEN, screen)
      bundle.putParcelable(EXTRA_PARENT_STATE, super.onSaveInstanceState())
    }
  }

  override fun onRestoreInstanceState(state: Parcelable?) {
    if (state != null) {
      id = View.NO_ID
      // Assumes the state came from onSaveInstanceState above; any other Parcelable type throws a
      // ClassCastException here.
      val bundle = state as Bundle
      super.onRestoreInstanceState(bundle.getParcelable(EXTRA_PARENT_STATE))
      val screen = bundle.getParcelable<Screen>(EXTRA_SCREEN)
      if (screen != null) {
        // Requires the application context to implement IReactContextProvider.
        val reactInstanceManager = (context.applicationContext as IReactContextProvider)
            .reactInstanceManager
        try {
          // Unmounting first keeps the remount from starting a second application on this root; a
          // failure here is only logged.
          unmount()
        } catch (e: Exception) {
          Log.w(TAG, "already unmounted during onRestoreInstanceState")
        }
        try {
          mount(reactInstanceManager, screen)
        } catch (e: AssertionError) {
          Log.e(TAG, "failed to re-mount component during onRestoreInstanceState")
        }
      }
    }
  }

  // Cache the last ACTION_DOWN touch event passed to the underlying react-native hierarchy
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    if (ev.action == MotionEvent.ACTION_DOWN) {
      LastTouchEvent.update(ev)
    }

    return super.onInterceptTouchEvent(ev)
  }

  // Replay the last touch event by faking an ACTION_CANCEL touch event
  fun cancelLastTouchEvent() {
    // The synthetic event has the cached downTime, the current uptime as event time, and the last
    // cached x and y. Because the cache is shared, this replays the most recent ACTION_DOWN seen
    // by any instance.
    onInterceptTouchEvent(LastTouchEvent.motionEvent)
  }

  private fun sendVisibilityEvent(event: JsEvent) {
    screen?.let { screen ->
      Log.d("NavigationEvent", "event='${event}' screen=${screen.screenId} component=${screen.componentName}")
      val evtName = event.value
      val screenMap = Arguments.makeNativeMap(screen.toBundle())
      sendNavigationBridgeEvent(evtName, screenMap)
    }
  }

  private fun inc() {
    if (!attached) {
      attached = true
      count++
      log()
    }
  }

  private fun dec() {
    if (attached) {
      attached = false
      count--
      log()
    }
  }

  /**
   * A single object for every instance; each intercepted ACTION_DOWN overwrites its three fields.
   */
  private object LastTouchEvent {
    var downTime: Long = 0
    var x = 0f
    var y = 0f

    fun update(event: MotionEvent) {
      downTime = event.downTime
      x = event.x
      y = event.y
    }

    val motionEvent: MotionEvent
      get() =
        MotionEvent.obtain(
            downTime,
            SystemClock.uptimeMillis(),
            MotionEvent.ACTION_CANCEL,
            x,
            y,
            0)
  }

  override fun isSaveEnabled(): Boolean {
    return true
  }

  companion object {
    const val SERIALIZED_TYPE = "component"
    private const val TAG = "ReactComponentView"
    private const val EXTRA_SCREEN = "extra_screen"
    private const val EXTRA_PARENT_STATE = "extra_parent_state"
    /**
     * Counts started components across all instances; it is only read for logging.
     */
    private var count = 0
    private fun log() {
      Log.d("NavigationModule", "$TAG: total component count: $count")
    }
  }
}
