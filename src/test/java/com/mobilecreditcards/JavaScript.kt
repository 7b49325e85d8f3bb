package com.mobilecreditcards

import android.app.Activity
import androidkeystore.AndroidKeyStoreProvider
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.network.OkHttpClientProvider
import com.minerio.navigation.NavigationApplication
import com.minerio.applock.AppLock
import com.minerio.core.event.unregisterForEvents
import com.minerio.crypto.IEncryptedStorage
import com.minerio.deeplink.DeepLinkModule
import com.minerio.deeplink.UtmData
import com.minerio.navigation.NavigationModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.rules.ExternalResource
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Plays JavaScript's part against the app as Android starts it: launches MainActivity, calls the
 * native modules with maps as the bridge hands them over, and reads what JavaScript received.
 */
object JavaScript {

  /** Lets the main looper run what is due within the next [ms] milliseconds (animations included). */
  fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Lets the main looper run (its clock too) while other threads work, until [done] or about 20 s
   * of the app's time have passed.
   */
  fun waitFor(done: () -> Boolean) = repeat(200) { if (!done()) { idle(100); Thread.sleep(10) } }

  /** Calls a @ReactMethod with its options as the bridge does, and lets the call run. */
  fun call(method: (ReadableMap, Promise) -> Unit, options: ReadableMap) = JsPromise().also { method(options, it.promise); idle() }

  val context: ReactContext get() = NavigationApplication.instance.reactContext!!

  val navigation: NavigationModule get() = context.getNativeModule(NavigationModule::class.java)!!

  fun events(name: String) = context.emittedEvents.filter { it.name == name }.map { it.data as ReadableMap }

  fun map(vararg entries: Pair<String, Any?>): WritableNativeMap = Arguments.makeNativeMap(mapOf(*entries))

  fun screen(screenId: String, containerId: String, title: String = screenId, componentName: String = "Screen") =
    mapOf("screenId" to screenId, "containerId" to containerId, "componentName" to componentName, "topBar" to mapOf("title" to title))

  fun stackRoot(containerId: String, vararg screens: Map<String, Any?>) =
    map("type" to "stack", "screenId" to containerId, "screens" to screens.toList())
}

/**
 * The app as Android starts it: MainActivity launched on first use, and every activity launched
 * through it finished and destroyed after the test, so no router or subscriber outlives it.
 */
class LaunchedApp : ExternalResource() {
  private val controllers = mutableListOf<ActivityController<out Activity>>()
  val controller: ActivityController<MainActivity> by lazy { launch(MainActivity::class.java) }
  val activity: MainActivity get() = controller.get()

  /** The device's keystore, which the app's encrypted storage uses. */
  override fun before() = AndroidKeyStoreProvider.install()

  fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().also { JavaScript.idle() }

  override fun after() {
    controllers.reversed().filterNot { it.get().isDestroyed }.forEach { it.get().finish(); it.pause().stop().destroy() }
    JavaScript.idle()
    // What outlives the test in statics is reset, as a new process starts without it: the HTTP
    // client, the deep link router and the notification service that the app sets up once, the
    // navigation's suspension, the UTM data and the stored app lock state.
    (RuntimeEnvironment.getApplication() as? MainApplication)?.notificationService?.unregisterForEvents()
    OkHttpClientProvider.setOkHttpClientFactory(null)
    DeepLinkModule::class.java.getDeclaredField("deepLinkRouter").apply { isAccessible = true }.set(null, null)
    UtmData.current = null
    NavigationModule.setSuspended(false)
    IEncryptedStorage.create().eraseAll()
    AppLock.instance().apply { isPendingLogout = false; isViewLocked = false }
  }
}

/** A promise as JavaScript awaits it. */
class JsPromise {
  var settled = false
  var value: Any? = null
  var error: ReadableMap? = null
  val promise = PromiseImpl({ settled = true; value = it.firstOrNull() }, { settled = true; error = it[0] as ReadableMap })
  val map get() = value as ReadableMap
  val errorMessage get() = error?.getString("message")
}
