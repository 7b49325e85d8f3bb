/*
 * Builds the native modules and the single view manager that React Native asks this package for.
 * Each module gets the React context, and a few also get a build setting or the application's
 * React Native host, which is why the package keeps a reference to the application.
 */
package com.mobilecreditcards

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.minerio.analytics.AmplitudeModule
import com.minerio.analytics.AppsFlyerModule
import com.minerio.applock.AppLockModule
import com.minerio.carousel.CarouselViewManager
import com.minerio.config.ConfigModule
import com.minerio.core.reactnative.CoreModule
import com.minerio.crypto.CryptoModule
import com.minerio.debug.DebugModule
import com.minerio.deeplink.DeepLinkModule
import com.minerio.device.AndroidAppStateModule
import com.minerio.device.DeviceModule
import com.minerio.engagement.ApptentiveModule
import com.minerio.haptics.HapticsModule
import com.minerio.module.AppModule
import com.minerio.module.WindowUtilModule
import com.minerio.net.HttpClientModule
import com.minerio.notification.NotificationModule
import com.minerio.signin.GoogleSignInModule
import com.minerio.support.SupportModule
import com.minerio.transunion.TransUnionModule

/**
 * The app's native modules and views, each created with what it needs from the app.
 */
class AppPackage(private val application: MainApplication) : ReactPackage {
  /**
   * Every call builds new module instances. Four modules take more than the context:
   * AppsFlyerModule gets VERSION_NAME, DebugModule gets the application's reactNativeHost,
   * GoogleSignInModule gets the web client id, and TransUnionModule gets the public key.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    AmplitudeModule(reactContext),
    AndroidAppStateModule(reactContext),
    AppModule(reactContext),
    ApptentiveModule(reactContext),
    AppsFlyerModule(reactContext, BuildConfig.VERSION_NAME),
    AppLockModule(reactContext),
    CoreModule(reactContext),
    ConfigModule(reactContext),
    CryptoModule(reactContext),
    DebugModule(reactContext, application.reactNativeHost),
    DeepLinkModule(reactContext),
    DeviceModule(reactContext),
    GoogleSignInModule(reactContext, BuildConfig.GOOGLE_WEB_CLIENT_ID),
    HapticsModule(reactContext),
    HttpClientModule(reactContext),
    NotificationModule(reactContext),
    SupportModule(reactContext),
    TransUnionModule(reactContext, BuildConfig.TRANSUNION_PUBLIC_KEY),
    WindowUtilModule(reactContext),
  )

  /**
   * CarouselViewManager is the only view manager here, and its constructor takes no arguments.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf(
    CarouselViewManager(),
  )
}
