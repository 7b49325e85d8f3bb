/*
 * All routing state lives in the companion object, so it outlives any one module instance. It
 * holds the registered routers by container id, paused routers, calls waiting on them, results
 * deferred until a container registers, and toasts held while suspended. Each bridge call goes
 * through call, which wraps the promise in a ModulePromise and posts the body to the main thread.
 * The body validates the options and then either dispatches to a router or posts an event on
 * navigationEventBus. Queued work is released only by register, resume and setSuspended(false).
 */
package com.minerio.navigation

import android.os.Bundle
import android.os.Handler
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.minerio.navigation.activity.withResult
import com.minerio.navigation.event.DismissAllMessagesEvent
import com.minerio.navigation.event.DismissMessageEvent
import com.minerio.navigation.event.JsEvent
import com.minerio.navigation.event.ReloadJsEvent
import com.minerio.navigation.event.RemoveOverlayEvent
import com.minerio.navigation.event.SetOverlayEvent
import com.minerio.navigation.event.ShowMessageEvent
import com.minerio.navigation.event.SwitchToTabEvent
import com.minerio.navigation.event.ToolingRejectedEvent
import com.minerio.navigation.event.ToolingResolvedEvent
import com.minerio.navigation.event.UpdateScreenEvent
import com.minerio.navigation.router.ApplicationRouter
import com.minerio.navigation.schema.calls.Back
import com.minerio.navigation.schema.calls.Dismiss
import com.minerio.navigation.schema.calls.DismissAllMessages
import com.minerio.navigation.schema.calls.DismissMessage
import com.minerio.navigation.schema.calls.DismissToRoot
import com.minerio.navigation.schema.calls.IRoutable
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.Present
import com.minerio.navigation.schema.calls.Push
import com.minerio.navigation.schema.calls.QueryStack
import com.minerio.navigation.schema.calls.Replace
import com.minerio.navigation.schema.calls.SetOverlay
import com.minerio.navigation.schema.calls.SetRoot
import com.minerio.navigation.schema.calls.ShowMessage
import com.minerio.navigation.schema.calls.ShowWebView
import com.minerio.navigation.schema.calls.SwitchToTab
import com.minerio.navigation.schema.calls.UpdateScreen
import com.minerio.navigation.schema.types.ToastMessage
import com.minerio.navigation.util.ContainerIdAlreadyRegisteredException
import com.minerio.navigation.util.RouterAlreadyRegisteredException
import com.minerio.navigation.util.RouterNotRegisteredException
import com.minerio.navigation.util.navigationEventBus
import com.minerio.navigation.util.sendStackEvent

/**
 * The module JavaScript calls for all navigation. Each call is validated into its schema/calls
 * type, then handed to the router that holds its container (see IRoutable), or posted as a
 * navigation event. A call for a paused router, or any call while navigation is suspended, waits
 * and runs when the router resumes or the suspension ends.
 */
@ReactModule(name = NavigationModule.NAME)
class NavigationModule(
  reactContext: ReactApplicationContext,
  private val mainThreadHandler: Handler,
  private val interceptor: IInterceptor?,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = NAME

  /**
   * The JavaScript that drove the screens is gone, so the activities showing them finish.
   */
  override fun onCatalystInstanceDestroy() {
    // The companion's queues are not cleared here; onReactContextDestroyed does that.
    navigationEventBus.post(ReloadJsEvent())
  }

  /**
   * push, pop, replace, dismiss, queryStack and showWebView all go through route, which picks the
   * router from the validated call's routerId.
   */
  @ReactMethod
  fun push(options: ReadableMap, promise: Promise) = route(NavigationEventType.Push, options, promise, ::Push, IRouter::push)

  @ReactMethod
  fun pop(options: ReadableMap, promise: Promise) = route(NavigationEventType.Pop, options, promise, ::Pop, IRouter::pop)

  @ReactMethod
  fun replace(options: ReadableMap, promise: Promise) = route(NavigationEventType.Replace, options, promise, ::Replace, IRouter::replace)

  @ReactMethod
  fun dismiss(options: ReadableMap, promise: Promise) = route(NavigationEventType.Dismiss, options, promise, ::Dismiss, IRouter::dismiss)

  @ReactMethod
  fun queryStack(options: ReadableMap, promise: Promise) = route(NavigationEventType.QueryStack, options, promise, ::QueryStack, IRouter::queryStack)

  @ReactMethod
  fun showWebView(options: ReadableMap, promise: Promise) = route(NavigationEventType.ShowWebView, options, promise, ::ShowWebView, IRouter::showWebView)

  /**
   * The new modal's own container is present.screenId; it is presented by the container that
   * present.containerId names.
   */
  @ReactMethod
  fun present(options: ReadableMap, promise: Promise) = call(NavigationEventType.Present, options, promise) { bundle, p ->
    val present = Present(bundle)
    // Recorded first, so a deferredResolve from the router knows which container to wait for.
    p.associateWith(present)
    // The interceptor takes the call when it returns true. A null interceptor, or a false result,
    // leaves the call to the router.
    if (interceptor?.present(present, p) != true) {
      dispatch(routerFor(NavigationEventType.Present, present.containerId), p) { it.present(present, p) }
    }
  }

  /**
   * Replaces the root of the running activity, or starts one through ApplicationRouter.
   */
  @ReactMethod
  fun setRoot(options: ReadableMap, promise: Promise) = call(NavigationEventType.SetRoot, options, promise) { bundle, p ->
    val setRoot = SetRoot(bundle)
    p.associateWith(setRoot)
    if (interceptor?.setRoot(setRoot, p) != true) {
      // Not tied to a container: this uses the current activity's router, or ApplicationRouter
      // when there is none.
      dispatch(currentRouter(), p) { it.setRoot(setRoot, p) }
    }
  }

  /**
   * There is no associateWith here, so a deferredResolve for this call settles at once.
   */
  @ReactMethod
  fun dismissToRoot(options: ReadableMap, promise: Promise) = call(NavigationEventType.DismissToRoot, options, promise) { bundle, p ->
    dispatch(currentRouter(), p) { it.dismissToRoot(DismissToRoot(bundle), p) }
  }

  @ReactMethod
  fun back(options: ReadableMap, promise: Promise) = call(NavigationEventType.Back, options, promise) { bundle, p ->
    val back = Back(bundle)
    // Unlike the other calls, there is no ApplicationRouter fallback. An unknown container throws,
    // and call turns that into a rejection.
    dispatch(routers[back.containerId] ?: throw RouterNotRegisteredException(back.containerId), p) {
      // A false result, or no root view, tells JavaScript the back press was not handled. If
      // backFromJavascript has already settled the promise, this second resolve is ignored.
      if (it.rootView?.backFromJavascript(it, p) != true) p.resolve(false)
    }
  }

  @ReactMethod
  fun setOverlay(options: ReadableMap, promise: Promise) = call(NavigationEventType.SetOverlay, options, promise) { bundle, p ->
    val setOverlay = SetOverlay(bundle)
    lastOverlay = setOverlay
    navigationEventBus.post(SetOverlayEvent(setOverlay, p))
  }

  @ReactMethod
  fun removeOverlay(promise: Promise) = call(NavigationEventType.RemoveOverlay, Arguments.createMap(), promise) { _, p ->
    lastOverlay = null
    navigationEventBus.post(RemoveOverlayEvent(p))
  }

  @ReactMethod
  fun updateScreen(options: ReadableMap, promise: Promise) = call(NavigationEventType.UpdateScreen, options, promise) { bundle, p ->
    navigationEventBus.post(UpdateScreenEvent(UpdateScreen(bundle), p).autoReject<UpdateScreenEvent>(mainThreadHandler, reason = "screen not found"))
  }

  @ReactMethod
  fun switchToTab(options: ReadableMap, promise: Promise) = call(NavigationEventType.SwitchToTab, options, promise) { bundle, p ->
    navigationEventBus.post(SwitchToTabEvent(SwitchToTab(bundle), p).autoReject<SwitchToTabEvent>(mainThreadHandler))
  }

  @ReactMethod
  fun showMessage(options: ReadableMap, promise: Promise) = call(NavigationEventType.ShowMessage, options, promise) { bundle, p ->
    val message = ShowMessage(bundle)
    // While suspended, the message and its promise wait unsettled in pendingMessages until
    // setSuspended(false) posts them in order.
    if (suspended) pendingMessages.add(message to p) else navigationEventBus.post(ShowMessageEvent(message, p))
  }

  @ReactMethod
  fun dismissMessage(options: ReadableMap, promise: Promise) = call(NavigationEventType.DismissMessage, options, promise) { bundle, p ->
    val message = DismissMessage(bundle)
    // Queued messages that match are dropped and resolved as Canceled, and the dismiss event is
    // still posted for any message already shown. filter copies the list first, so removing inside
    // forEach does not disturb the iteration.
    pendingMessages.filter(DismissPendingMessageFilter(message)).forEach {
      pendingMessages.remove(it)
      it.second?.resolve(withResult(ToastMessage.DismissType.Canceled))
    }
    navigationEventBus.post(DismissMessageEvent(message, p))
  }

  @ReactMethod
  fun dismissAllMessages(options: ReadableMap, promise: Promise) = call(NavigationEventType.DismissAllMessages, options, promise) { bundle, p ->
    pendingMessages.onEach { it.second?.resolve(withResult(ToastMessage.DismissType.Canceled)) }.clear()
    navigationEventBus.post(DismissAllMessagesEvent(DismissAllMessages(bundle), p))
  }

  /**
   * Answered off the main thread: finding out whether Custom Tabs are there waits for the service
   * connection, which the main thread delivers.
   */
  @ReactMethod
  fun getCapabilities(promise: Promise) {
    // A new thread is started for every call.
    Thread { Capabilities.fetch(reactApplicationContext, GetCapabilitiesCallback(promise)) }.start()
  }

  private fun <T : IRoutable> route(
    type: NavigationEventType,
    options: ReadableMap,
    promise: Promise,
    validate: (Bundle) -> T,
    action: IRouter.(T, IPromise) -> Unit,
  ) = call(type, options, promise) { bundle, p ->
    val routable = validate(bundle)
    // Associated before dispatch, so deferred results wait for the right container.
    p.associateWith(routable)
    dispatch(routerFor(type, routable.routerId), p) { it.action(routable, p) }
  }

  /**
   * Runs the call on the main thread with its promise wrapped; a call whose options fail
   * validation rejects with the validation error.
   */
  private fun call(type: NavigationEventType, options: ReadableMap, promise: Promise, body: (Bundle, IPromise) -> Unit) {
    // One wrapper per call. It settles once, so any later resolve or reject from another path is
    // ignored.
    val wrapped = ModulePromise(type, promise)
    PostToolingEventAction(type, wrapped, options).invoke()
    // Converted on the bridge thread before posting. A null result becomes an empty Bundle, so
    // validation sees every key as absent.
    val bundle = Arguments.toBundle(options) ?: Bundle()
    // Validation errors and RouterNotRegisteredException reject here. Exceptions from a router
    // action are caught inside dispatch instead, whether the action runs now or later.
    mainThreadHandler.post {
      try {
        body(bundle, wrapped)
      } catch (e: Exception) {
        wrapped.reject(e)
      }
    }
  }

  /**
   * A registered router comes first. Failing that, a fresh ApplicationRouter is used if it can
   * handle this call type; otherwise RouterNotRegisteredException is thrown, and call turns it
   * into a rejection.
   */
  private fun routerFor(type: NavigationEventType, containerId: String): IRouter =
    routers[containerId] ?: applicationRouter().takeIf { it.canHandle(type) } ?: throw RouterNotRegisteredException(containerId)

  private fun currentRouter(): IRouter = NavigationApplication.instance.currentReactActivity?.router ?: applicationRouter()

  private fun applicationRouter() = ApplicationRouter(reactApplicationContext.applicationContext as android.app.Application)

  /**
   * Wraps the bridge's promise: it settles once, reports the outcome as a tooling event, answers
   * resolve() with the default result, and keeps a deferred result until the router of the
   * associated container registers.
   */
  private class ModulePromise(private val type: NavigationEventType, private val promise: Promise) : IPromise {
    // Ids come from the shared counter, so they rise across all calls; the first call gets 1.
    override val id = nextEventId()
    private var routerId: String? = null
    private var defaultResult: Bundle? = null
    private var settled = false

    override fun associateWith(routable: IRoutable) {
      routerId = routable.routerId
    }

    override fun setDefaultResult(result: Bundle) {
      defaultResult = result
    }

    override fun deferredResolve(result: Bundle) {
      // With no associated container, the result goes out at once.
      val containerId = routerId ?: return resolve(result)
      // Otherwise the result is held in deferredResolves until register sees that container id.
      if (registered(containerId)) resolve(result) else deferredResolves.add(DeferredResolve(containerId, this, result))
    }

    // With no default set this resolves null, and the tooling event records an empty string.
    override fun resolve() = resolve(defaultResult)

    override fun resolve(value: Any?) {
      // Only the first resolve or reject counts.
      if (settled) return
      settled = true
      navigationEventBus.post(ToolingResolvedEvent(type.name, id, value ?: ""))
      // A Bundle is converted to a bridge map; other values pass as they are.
      promise.resolve(if (value is Bundle) Arguments.fromBundle(value) else value)
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
      if (settled) return
      settled = true
      // The tooling message falls back to the throwable's message, then to an empty string.
      navigationEventBus.post(ToolingRejectedEvent(type.name, id, message ?: throwable?.message ?: ""))
      promise.reject(code, message, throwable, userInfo)
    }

    // Every overload leads into the four-argument reject, so the settle-once rule holds for all of
    // them.
    override fun reject(reason: Throwable?) = reject(null, null, reason, null)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, null, throwable, userInfo)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(code: String?, message: String?) = reject(code, message, null, null)
    override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(message: String?) = reject(null, message, null, null)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, null, throwable, userInfo)
  }

  /**
   * A result held for a container that was not registered when the router produced it.
   */
  class DeferredResolve(val containerId: String, val promise: IPromise, val result: Bundle)

  companion object {
    const val NAME = "NWNavigation"

    /**
     * One router per container id; register refuses a second.
     */
    private val routers = mutableMapOf<String, IRouter>()
    private val pausedRouters = mutableSetOf<IRouter>()
    /**
     * Calls in arrival order, each with the router it targets, held while navigation is suspended
     * or that router is paused.
     */
    private val waitingCalls = mutableListOf<Pair<IRouter, () -> Unit>>()
    private val deferredResolves = mutableListOf<DeferredResolve>()
    /**
     * A null promise is replaced with IPromise.none when the message is finally posted.
     */
    private val pendingMessages = mutableListOf<Pair<ShowMessage, IPromise?>>()
    private var suspended = false
    /**
     * nextScreenId("tab") returns "tab-1" and then "tab-2". onReactContextDestroyed resets neither
     * counter.
     */
    private var screenIdCounter = 0
    private var eventIdCounter = 0

    /**
     * The overlay that JavaScript set last; every new root shows it again.
     */
    var lastOverlay: SetOverlay? = null
      private set

    fun register(router: IRouter) {
      routers[router.containerId]?.let {
        // Registering the same instance twice and registering a second router for one id throw
        // different exceptions, both before anything changes.
        throw if (it === router) RouterAlreadyRegisteredException(router.containerId) else ContainerIdAlreadyRegisteredException(router.containerId)
      }
      routers[router.containerId] = router
      // Results deferred for this container resolve now, in the order they were queued.
      deferredResolves.filter(ResolveDeferredPromisesFilter(router.containerId)).forEach {
        deferredResolves.remove(it)
        it.promise.resolve(it.result)
      }
    }

    fun unregisterIfExists(containerId: String) {
      // Removes whichever router holds the id, then drops its paused state and its queued calls.
      // An unknown id does nothing.
      routers.remove(containerId)?.let(::forget)
    }

    /**
     * Only this router instance is removed: a newer router may already hold its containerId.
     */
    fun unregisterIfExists(router: IRouter) {
      if (routers[router.containerId] === router) routers.remove(router.containerId)
      // Runs even when the router was not the registered one, so its paused state and queued calls
      // are cleared either way.
      forget(router)
    }

    private fun forget(router: IRouter) {
      pausedRouters.remove(router)
      // Queued calls for the router are discarded without running.
      waitingCalls.removeAll { it.first === router }
    }

    fun registered(containerId: String) = routers.containsKey(containerId)

    /**
     * Calls dispatched to a paused router wait in waitingCalls until resume.
     */
    fun pause(router: IRouter) {
      pausedRouters.add(router)
    }

    fun resume(router: IRouter) {
      pausedRouters.remove(router)
      // Runs every waiting call whose router is not paused, not just this router's calls.
      runWaitingCalls()
    }

    fun setSuspended(suspended: Boolean) {
      this.suspended = suspended
      if (!suspended) {
        // Waiting calls run before the held messages are posted.
        runWaitingCalls()
        pendingMessages.toList().also { pendingMessages.clear() }.forEach { (message, promise) ->
          navigationEventBus.post(ShowMessageEvent(message, promise ?: IPromise.none))
        }
      }
    }

    private fun dispatch(router: IRouter, promise: IPromise, action: (IRouter) -> Unit) {
      val run = {
        try {
          action(router)
        } catch (e: Exception) {
          promise.reject(e)
        }
      }
      // A call runs at once only when navigation is not suspended and its router is not paused.
      if (suspended || router in pausedRouters) waitingCalls.add(router to run) else run()
    }

    private fun runWaitingCalls() {
      if (suspended) return
      // filter iterates a copy, so calls run in arrival order while they are removed from the
      // list. A call for a router that is still paused stays queued.
      waitingCalls.filter { it.first !in pausedRouters }.forEach {
        waitingCalls.remove(it)
        it.second()
      }
    }

    /**
     * Pops the top screen of a container, as its back arrow or the hardware back button asks.
     */
    fun popTop(containerId: String) {
      // An unknown container does nothing.
      val router = routers[containerId] ?: return
      val pop = Pop(Bundle().apply {
        putString("type", Pop.Type.Single.propValue)
        putString("containerId", containerId)
      })
      // Nothing awaits this pop, yet it still queues if the router is paused or navigation is
      // suspended.
      dispatch(router, IPromise.none) { it.pop(pop, IPromise.none) }
    }

    /**
     * Hands a back press to JavaScript for a screen that cancels the default back press.
     */
    fun back(router: IRouter, screenId: String) {
      // Only sends the event; nothing is popped here.
      sendStackEvent(JsEvent.OnBackPressed, router.containerId, screenId)
    }

    fun nextScreenId(prefix: String) = "$prefix-${++screenIdCounter}"

    fun nextEventId() = ++eventIdCounter

    fun onReactContextDestroyed() {
      // Queued calls, deferred results and held messages are dropped without settling their
      // promises. Routers, paused routers, the suspended flag and the counters stay as they are.
      lastOverlay = null
      waitingCalls.clear()
      deferredResolves.clear()
      pendingMessages.clear()
    }
  }
}
