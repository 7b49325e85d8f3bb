/*
 * Sets up the app process. It supplies the React packages and the intent factory to
 * NavigationApplication. onCreate then configures, in order, the feature overrides, deep links,
 * the HTTP user agent and push notifications. Two kinds of framework callbacks are forwarded:
 * pending JavaScript events are flushed once React reaches Started, and memory signals go to
 * LowMemoryMonitor.
 */
package com.mobilecreditcards

import android.os.Build
import com.facebook.react.ReactPackage
import com.minerio.core.event.dispatchPendingJSEvents
import com.minerio.core.reactnative.LocalFeatureOverrides
import com.minerio.deeplink.DeepLinkModule
import com.minerio.navigation.IIntentFactory
import com.minerio.navigation.NavigationApplication
import com.minerio.net.ReactNativeOkHttpClient
import com.minerio.network.IUserAgentProvider
import com.minerio.notification.BlueshiftNotificationService
import com.minerio.performance.LowMemoryMonitor
import com.minerio.piggy.PiggyPackage

/**
 * The app: its React packages, and the settings that the modules are configured with.
 */
class MainApplication : NavigationApplication() {
  /**
   * The getter builds a new list on every read. PiggyPackage comes first, then AppPackage, which
   * is given this application so DebugModule can reach reactNativeHost.
   */
  override val reactPackages: List<ReactPackage>
    get() = listOf(PiggyPackage(), AppPackage(this))

  /**
   * Roots set while no activity runs open in MainActivity.
   */
  override val intentFactory: IIntentFactory = object : DefaultIntentFactory() {
    override fun defaultActivityType() = MainActivity::class
  }

  private val userAgentProvider = object : IUserAgentProvider {
    // Gives a value such as "MobileCreditCards/9.15.0 (Android <release>; <model>)". The HTTP test
    // expects the User-agent header to start with "MobileCreditCards/9.15.0".
    override fun get() = "MobileCreditCards/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
  }

  /**
   * Push notifications, started with the app.
   */
  lateinit var notificationService: BlueshiftNotificationService
    private set

  override fun onCreate() {
    // super.onCreate runs before anything below, so the base class is set up before the modules
    // are configured.
    super.onCreate()
    LocalFeatureOverrides.init(this)
    // The file provider authority is derived from the application id, giving
    // "com.mobilecreditcards.fileprovider".
    DeepLinkModule.initialize(this, "${BuildConfig.APPLICATION_ID}.fileprovider", BuildConfig.APPSFLYER_KEY, BuildConfig.DEBUG)
    ReactNativeOkHttpClient.configure(userAgentProvider)
    // Setting the eventSignatureUrl system property overrides the built-in URL. The service is
    // started at once, so notificationService is assigned before onCreate returns. Reading it
    // earlier throws UninitializedPropertyAccessException.
    notificationService = BlueshiftNotificationService(
      this,
      BuildConfig.BLUESHIFT_API_KEY,
      System.getProperty("eventSignatureUrl") ?: BuildConfig.EVENT_SIGNATURE_URL,
      R.drawable.ic_notification,
      BuildConfig.CALLER_CLIENT_ID,
    ).apply { start() }
  }

  /**
   * Events emitted to JavaScript before its context was ready go out once it is.
   */
  override fun onReactStateChanged(oldState: ReactContextState, newState: ReactContextState) {
    // Only a transition into Started flushes the queue; every other state change does nothing
    // here.
    if (newState == ReactContextState.Started) dispatchPendingJSEvents()
  }

  override fun onLowMemory() {
    super.onLowMemory()
    // The framework handler runs first, then the monitor hears about the low-memory signal.
    LowMemoryMonitor.onLowMemory()
  }

  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    // The trim level is passed through to the monitor unchanged.
    LowMemoryMonitor.onTrimMemory(level)
  }
}
