/*
 * Tracks whether the React Native host is in the foreground and publishes each change both on the
 * navigation event bus and as a JS event. Lifecycle callbacks drive the state. A resume sets
 * Active at once and cancels any pending background transition. A pause schedules the Background
 * transition on the main looper after 350 ms, so a quick pause and resume emits nothing. While any
 * external Activity request code is registered, a pause schedules no transition at all. The module
 * only receives these callbacks after initialize registers it, and destroying the catalyst
 * instance unregisters it and drops any pending transition.
 */
package com.minerio.device

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.minerio.applock.AppLock
import com.minerio.core.event.emitJsEvent
import com.minerio.core.reactnative.NwBaseReactModule
import com.minerio.navigation.util.navigationEventBus
import com.minerio.performance.Logger

@ReactModule(name = "NWAndroidAppStateModule")
class AndroidAppStateModule(reactContext: ReactApplicationContext) :
  NwBaseReactModule(reactContext),
  LifecycleEventListener {
  /**
   * Posted on the navigation bus with the state's rawValue, the same string sent to JS.
   */
  data class AppStateChangeEvent(val state: String)

  companion object {
    private const val KEY_APP_STATE = "app_state"
    private const val CHANGE_EVENT_NAME = "nwAppStateDidChange"
    private const val APP_BACKGROUNDED_TIMEOUT_MS = 350L
  }

  private val logger = Logger("AndroidAppStateModule")

  // Tracks external Activity requests while they are in the foreground.
  // This is used to determine if we should stay in the foreground while an external Activity is on top.
  private val externalActivityRequestCodes = mutableListOf<Int>()

  /**
   * The setter only notifies when the value differs, so assigning the current state again posts
   * and emits nothing. The value starts as Uninitialized, so the first resume always counts as a
   * change.
   */
  private var currentState = AppState.Uninitialized
    set(value) {
      if (field != value) {
        field = value

        // RX navigation
        navigationEventBus.post(AppStateChangeEvent(value.rawValue))

        // RN event
        emitJsEvent(CHANGE_EVENT_NAME, value.rawValue)

        logger.info("updated state to '${value.rawValue}'")
      }
    }

  private val handler = Handler(Looper.getMainLooper())

  /**
   * Runs on the main thread once the delay elapses. It sets Background first, so listeners hear
   * about the state before AppLock is told.
   */
  private val sendBackgroundedEvent = Runnable {
    currentState = AppState.Background
    AppLock.instance(reactContext).onAppBackgrounded()
  }

  override fun getName(): String = "NWAndroidAppStateModule"

  override fun initialize() {
    reactApplicationContext.addLifecycleEventListener(this)
  }

  override fun onCatalystInstanceDestroy() {
    reactApplicationContext.removeLifecycleEventListener(this)
    handler.removeCallbacks(sendBackgroundedEvent)
  }

  override fun onHostResume() {
    // Cancelling here means a pause followed by a resume within 350 ms never reaches Background,
    // and the state stays Active.
    handler.removeCallbacks(sendBackgroundedEvent)

    // AppLock is only told about foregrounding on a real transition, such as from Uninitialized on
    // the first resume or from Background after the delay fired.
    if (currentState != AppState.Active) {
      logger.info("onHostResume: updating state to '${AppState.Active.rawValue}'")
      currentState = AppState.Active
      AppLock.instance(reactApplicationContext).onAppForegrounded()
    }
  }

  override fun onHostPause() {
    if (externalActivityRequestCodes.isEmpty()) {
      logger.info("onHostPause: scheduling a state transition to '${AppState.Background.rawValue}'")

      // The background transition is delayed and cancelled again if the host resumes in the meantime.
      handler.removeCallbacks(sendBackgroundedEvent)
      // Because the earlier callback was removed first, repeated pauses restart the 350 ms timer
      // rather than queue several runnables.
      handler.postDelayed(sendBackgroundedEvent, APP_BACKGROUNDED_TIMEOUT_MS)
    } else {
      logger.info(
        "onHostPause: but we have ${externalActivityRequestCodes.size} external Activity instances. " +
          "not allowing a state transition now."
      )
    }
  }

  override fun onHostDestroy() {}

  // Several external Activity instances can be open at once. We don't transition to the background
  // state until all external Activity instances have closed.
  fun onExternalActivityWillStart(requestCode: Int) {
    // This is a list, not a set, so a code added twice stays registered until it has finished
    // twice.
    externalActivityRequestCodes.add(requestCode)

    logger.info(
      "onExternalActivityWillStart: added '$requestCode' to the working set. new size is ${externalActivityRequestCodes.size}"
    )
  }

  fun onExternalActivityDidFinish(requestCode: Int) {
    // Only the first matching entry is removed, and an unregistered code is ignored. Removing the
    // last code does not itself schedule a background transition.
    val index = externalActivityRequestCodes.indexOf(requestCode)

    if (index >= 0) externalActivityRequestCodes.removeAt(index)

    logger.info(
      "onExternalActivityWillStart: removed '$requestCode' from the working set. new size is ${externalActivityRequestCodes.size}"
    )
  }

  /**
   * True while at least one external Activity is registered.
   */
  fun isWaitingForExternalActivities(): Boolean = externalActivityRequestCodes.isNotEmpty()

  /**
   * Answers through the success callback with a map holding the current rawValue under the
   * app_state key.
   */
  @ReactMethod
  fun getCurrentAppState(success: Callback, error: Callback) = success(createAppStateEventMap())

  private fun createAppStateEventMap(): WritableMap {
    val map = Arguments.createMap()
    map.putString(KEY_APP_STATE, currentState.rawValue)
    return map
  }
}
