/*
 * Base Application that owns one React Native context shared by every React activity and ties its
 * lifetime to those activities. Activities report creation and destruction, and a counter starts
 * the context with the first and destroys it with the last. A state machine reconciles these
 * requests with the asynchronous creation, whose completion listener posts back to the main
 * thread. Callbacks queued through waitForReactContext run once the context reaches Started. A
 * lifecycle listener keeps weak references to the current activities, and subclasses override
 * packages, styles, resource mapping and intent creation.
 */
package com.minerio.navigation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.minerio.navigation.activity.ReactComponentActivity
import com.minerio.navigation.event.JsEvent
import com.minerio.navigation.event.ReactContextDestroyedEvent
import com.minerio.navigation.schema.Extras
import com.minerio.navigation.schema.calls.SetRoot
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.schema.types.StackRoot
import com.minerio.navigation.schema.types.TabRoot
import com.minerio.navigation.util.ImageLoader
import com.minerio.navigation.util.ResourceNotFoundException
import com.minerio.navigation.util.navigationEventBus
import com.minerio.navigation.util.sendNavigationBridgeEvent
import com.minerio.navigation.util.throwIfNotOnMainThread
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

/**
 * Responsible for Android specific configuration.
 * Subclasses set the appropriate values for various settings.
 */
abstract class NavigationApplication : Application(), ReactApplication, IReactContextProvider {
  /**
   * Callbacks waiting for Started; they run once in notifyReactContextReady and are then cleared,
   * and being a set, the same lambda instance added twice runs only once.
   */
  private val initListeners = mutableSetOf<() -> Unit>()
  /**
   * Weak references let tracked activities be garbage collected once destroyed; readers get null
   * instead of a stale activity.
   */
  private var weakReferenceToCurrentActivity = WeakReference<Activity?>(null)
  private var weakReferenceToCurrentReactActivity = WeakReference<ReactComponentActivity?>(null)
  // React activities created and not yet destroyed, which all share the one React context.
  private var liveReactActivities = 0
  /**
   * The instance event listener posts here, so state changes after background creation happen on
   * the main thread that the throwIfNotOnMainThread checks demand.
   */
  private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
  /**
   * Built on first access, reading the overridable reactPackages and useDeveloperSupport at that
   * point.
   */
  private val host: DefaultNativeHost by lazy {
    DefaultNativeHost(
      this, reactPackages, useDeveloperSupport
    )
  }

  protected var reactState: ReactContextState = ReactContextState.Stopped
    /**
     * Every assignment, even of the same value, logs and calls onReactStateChanged with the old
     * and new state.
     */
    private set(value) {
      val oldState = reactState
      field = value
      Log.d("NavigationApplication", "state changed to $value")
      onReactStateChanged(oldState, value)
    }

  private val reactContextReady: Boolean get() = reactState == ReactContextState.Started
  val currentActivity: Activity? get() = weakReferenceToCurrentActivity.get()
  val currentReactActivity: ReactComponentActivity?
    get() = weakReferenceToCurrentReactActivity.get()
  override val reactContext: ReactContext? get() = reactInstanceManager.getCurrentReactContext()
  override val nativeHost: ReactNativeHost get() = host
  override val reactInstanceManager: ReactInstanceManager get() = host.reactInstanceManager

  /**
   * INSTANCE is set before anything else, so the companion's instance works from here on.
   */
  override fun onCreate() {
    INSTANCE = this
    super.onCreate()

    installGlobalActivityLifecycleListener()

    // Initializes the native libraries React Native depends on.
    SoLoader.init(this, false)
  }

  /**
   * Runs the callback synchronously when already Started, otherwise queues it; pass the same
   * lambda reference to stopWaitingForReactContext to cancel.
   */
  fun waitForReactContext(callback: () -> Unit) {
    when (reactContextReady) {
      true -> callback()
      false -> {
        initListeners.add(callback)
      }
    }
  }

  fun stopWaitingForReactContext(callback: () -> Unit) {
    initListeners.remove(callback)
  }

  /**
   * All Activities intending to display React screens MUST call this in the Activity.onCreate()
   */
  open fun onReactActivityCreated() {
    // Only Stopped starts creation; Stopping becomes Restarting, which the creation listener
    // resolves by recreating; Starting, Restarting and Started change nothing beyond the counter.
    throwIfNotOnMainThread()
    liveReactActivities++

    if (reactState == ReactContextState.Stopped) {
      createReactContext()
    } else if (reactState == ReactContextState.Stopping) {
      reactState = ReactContextState.Restarting
    }
  }

  /**
   * All Activities intending to display React screens MUST call this in the Activity.onDestroy()
   */
  open fun onReactActivityDestroyed() {
    // The context is shared, so it goes only with the last React activity.
    if (--liveReactActivities == 0) {
      destroyReactContextIfNecessary()
    }
  }

  /**
   * Called by the internal framework after React Context is initialized.
   */
  private fun notifyReactContextReady() {
    throwIfNotOnMainThread()

    Log.d("NavigationApplication", "React Context Initialized")
    // Started is set before the listeners run, so a callback that calls waitForReactContext runs
    // at once instead of adding to the set being iterated.
    reactState = ReactContextState.Started
    ensureReactContextActivityResumed()

    initListeners.forEach {
      it()
    }
    initListeners.clear()
    // Tells the JavaScript side that navigation can now be driven.
    sendNavigationBridgeEvent(JsEvent.OnReady)
  }

  private fun createReactContext() {
    throwIfNotOnMainThread()

    // The guard keeps repeated calls from registering a second listener or starting a second
    // creation.
    if (host.reactInstanceManager.hasStartedCreatingInitialContext().not()) {
      host.reactInstanceManager.addReactInstanceEventListener {
        handler.post {
          // Dispatches on the state at the time the context finished: Started ignores it, Stopping
          // tears it down, Restarting recreates it, and Starting or Stopped mark it ready.
          when (reactState) {
            ReactContextState.Started -> Unit
            ReactContextState.Stopping -> destroyReactContextIfNecessary()
            ReactContextState.Restarting -> recreateReactContext()
            else -> notifyReactContextReady()
          }
        }
      }
      reactState = ReactContextState.Starting
      host.reactInstanceManager.createReactContextInBackground()
    }
  }

  private fun ensureReactContextActivityResumed() {
    // Only when the context has no activity yet, resume the host with the current React activity
    // if it is not paused, passing it as both activity and back-button handler.
    if (reactContext?.currentActivity == null) {
      currentReactActivity?.let { activity ->
        if (!activity.paused) {
          reactInstanceManager.onHostResume(activity, activity)
        }
      }
    }
  }

  /**
   * Recreates the ReactContext.
   * Does Nothing if a previous ReactContext wasn't shutdown.
   * Must be called on the MainThread.
   */
  private fun recreateReactContext() {
    throwIfNotOnMainThread()

    // Same guard as createReactContext; when creation has already started nothing happens and the
    // state stays as it was.
    if (host.reactInstanceManager.hasStartedCreatingInitialContext().not()) {
      reactState = ReactContextState.Starting
      host.reactInstanceManager.recreateReactContextInBackground()
    }
  }

  private fun destroyReactContextIfNecessary() {
    throwIfNotOnMainThread()

    Log.d("NavigationApplication", "destroying React context")
    // Order matters: the manager is destroyed, then the host is cleared so a later access builds a
    // fresh manager, and only then do listeners hear of the destruction with the state already
    // Stopped.
    reactState = ReactContextState.Stopping
    host.reactInstanceManager?.destroy()
    reactNativeHost.clear()
    reactState = ReactContextState.Stopped
    navigationEventBus.post(ReactContextDestroyedEvent())
    NavigationModule.onReactContextDestroyed()
  }

  /**
   * Started records an activity only when none is tracked, resume always takes over, and destroy
   * clears only a matching entry; for example, if A is resumed and B starts, A stays current until
   * B resumes.
   */
  private fun installGlobalActivityLifecycleListener() {
    registerActivityLifecycleCallbacks(object :
      Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      }

      override fun onActivityStarted(activity: Activity) {
        if (weakReferenceToCurrentActivity.get() == null) {
          weakReferenceToCurrentActivity = WeakReference(activity)
        }
        if (activity is ReactComponentActivity) {
          if (weakReferenceToCurrentReactActivity.get() == null) {
            weakReferenceToCurrentReactActivity = WeakReference(activity)
          }
        }
      }

      override fun onActivityResumed(activity: Activity) {
        weakReferenceToCurrentActivity = WeakReference(activity)
        if (activity is ReactComponentActivity) {
          weakReferenceToCurrentReactActivity = WeakReference(activity)
        }
      }

      override fun onActivityPaused(activity: Activity) {
      }

      override fun onActivityStopped(activity: Activity) {
      }

      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
      }

      override fun onActivityDestroyed(activity: Activity) {
        if (weakReferenceToCurrentActivity.get() == activity) {
          weakReferenceToCurrentActivity = WeakReference(null)
        }
        if (weakReferenceToCurrentReactActivity.get() == activity) {
          weakReferenceToCurrentReactActivity = WeakReference(null)
        }
      }
    })
  }

  companion object {
    /**
     * Read through instance; accessing it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var INSTANCE: NavigationApplication

    val instance: NavigationApplication get() = INSTANCE

    /**
     * Defaults are shared by all instances and returned by the open properties below unless a
     * subclass overrides them.
     */
    private val defaultResourceMapper: IResourceMapper = DefaultResourceMapper()
    private val defaultIntentFactory: IIntentFactory = DefaultIntentFactory()
    private val defaultStyles: IStyles = DefaultStyles()
  }

  open val resourceMapper: IResourceMapper get() = defaultResourceMapper
  open val intentFactory: IIntentFactory get() = defaultIntentFactory
  open val styles: IStyles get() = defaultStyles
  override val defaultHandler: Handler get() = handler
  override fun getReactNativeHost(): ReactNativeHost = host
  /**
   * Extra packages are appended after the built-in MainReactPackage and NavigationPackage.
   */
  protected open val reactPackages: List<ReactPackage> get() = listOf()
  open val interceptor: IInterceptor? get() = null
  override val unitTestMode: Boolean get() = false
  protected open val useDeveloperSupport: Boolean get() = false

  /**
   * Every write of reactState happens in a method that first calls throwIfNotOnMainThread, so
   * overrides are invoked on the main thread.
   */
  protected open fun onReactStateChanged(oldState: ReactContextState, newState: ReactContextState) {
  }

  private class DefaultNativeHost(
    application: Application,
    private val additionalPackages: List<ReactPackage>,
    private val useDeveloperSupport: Boolean
  ) : ReactNativeHost(application) {

    override fun getUseDeveloperSupport(): Boolean = useDeveloperSupport

    /**
     * Name of the JavaScript entry module the bundle is loaded from.
     */
    override fun getJSMainModuleName(): String = "index"

    /**
     * Built-in packages first, then subclass packages, each logged.
     */
    override fun getPackages(): List<ReactPackage> {
      return (listOf(
        MainReactPackage(),
        NavigationPackage()
      ) + additionalPackages).apply {
        forEach {
          Log.d("DefaultNativeHost", it.toString())
        }
      }
    }

    private class NavigationPackage : ReactPackage {
      /**
       * Each bridge gets a new NavigationModule with its own main-thread handler and the
       * application's current interceptor.
       */
      override fun createNativeModules(context: ReactApplicationContext): ArrayList<NativeModule> {
        // This is only invoked once the app is running as part of the React Native bridge
        // thus, cast to NavigationApplication should be safe.
        val application = context.applicationContext as NavigationApplication
        return arrayListOf(
          NavigationModule(
            context,
            mainThreadHandler = Handler(Looper.getMainLooper()),
            interceptor = application.interceptor
          )
        )
      }

      override fun createViewManagers(
        context: ReactApplicationContext
      ): List<ScreenConfigManager> {
        return listOf(ScreenConfigManager(context))
      }
    }
  }

  open class DefaultResourceMapper : IResourceMapper {
    /**
     * Any failure while loading becomes ResourceNotFoundException carrying the key; the original
     * exception is not attached.
     */
    override fun drawable(context: Context, key: String): Drawable {
      return try {
        ImageLoader.loadImage(context, key)
      } catch (e: Exception) {
        throw ResourceNotFoundException(key)
      }
    }
  }

  open class DefaultIntentFactory : IIntentFactory {
    /**
     * Picks the intent by root type, then passes it through decorate so subclasses can add flags
     * or extras.
     */
    override fun get(context: Context, root: SetRoot): Intent = decorate(
      context,
      when (root.type) {
        SetRoot.Type.Stack -> newStackIntent(context, root.stackRoot)
        SetRoot.Type.Tabs -> newTabIntent(context, root.tabRoot)
      }
    )

    protected open fun decorate(context: Context, intent: Intent): Intent {
      // Contexts that are not activities have no task to launch into, so the intent must open a
      // new one.
      if(context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // required when starting an activity from a non-Activity context
      }
      return intent
    }

    /**
     * Tab and stack roots launch the same activity class; only the extra key, TAB_ROOT or
     * STACK_ROOT, tells the activity which layout to build.
     */
    private fun newTabIntent(context: Context, tabs: TabRoot): Intent = Intent(context, defaultActivityType().java)
      .putExtra(
        Extras.TAB_ROOT,
        tabs
      )

    private fun newStackIntent(context: Context, stack: StackRoot): Intent = Intent(context, defaultActivityType().java)
      .putExtra(Extras.STACK_ROOT, stack)

    /**
     * Override to launch a different activity class for both root types.
     */
    open fun defaultActivityType(): KClass<*> = ReactComponentActivity::class
  }

  @Suppress("MagicNumber")
  open class DefaultStyles : IStyles {
    /**
     * Default colours and animation settings; subclasses override individual values.
     */
    override val screenBackgroundColor = Color.rgb(0xFF, 0xFF, 0xFF)
    override val lightStatusBarBackgroundColor = Color.rgb(0x00, 0x82, 0x55)
    override val darkStatusBarBackgroundColor = Color.rgb(0x00, 0x00, 0x00)
    override val topBarTextColor = Color.rgb(0x00, 0x00, 0x00)
    override val topBarTintColor = Color.rgb(0x00, 0x00, 0x00)
    override val topBarBackgroundColor = Color.rgb(0xFF, 0xFF, 0xFF)
    override val toastButtonColor = Color.rgb(0x9A, 0xC7, 0x4E)
    override val dialogButtonColor = Color.rgb(0x00, 0x82, 0x55)
    override val screenAnimationDuration = 250L
    override val pushInterpolator = Animation.Interpolator.AccelerateDecelerate
    override val pushAnimationType = Animation.Type.SlideInLeft
    override val presentAnimationType = Animation.Type.SlideUp
    override val presentInterpolator = Animation.Interpolator.Decelerate
    override val bottomNavNormalAnimationDuration = 200L
    override val bottomNavKeyboardAnimationDuration = 75L
    override val bottomNavInterpolator = Animation.Interpolator.Accelerate
    override val userMessageAnimationDuration = 200L
    override val userMessageInterpolator = Animation.Interpolator.Accelerate
  }

  /**
   * Lifecycle of the shared React context; Restarting marks a context that was stopping when a new
   * React activity appeared.
   */
  enum class ReactContextState {
    Stopped,
    Starting,
    Restarting,
    Stopping,
    Started
  }
}
