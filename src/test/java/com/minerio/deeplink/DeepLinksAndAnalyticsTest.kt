/*
 * Robolectric tests that drive the app's native modules through a launched-app rule and check what
 * reaches JavaScript, the analytics SDK singletons and the started activities. They cover
 * deep-link routing and its queue, opening links natively, the notification proxy activity, UTM
 * attribution data, and the AppsFlyer and Amplitude bridges. Emitted events are read back through
 * `JavaScript.events`, and SDK state is read back through `AppsFlyerLib.getInstance()` and
 * `Amplitude.getInstance()`. Deep links sent before `register()` wait in a queue and are delivered
 * in arrival order once JavaScript registers.
 */
package com.minerio.deeplink

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerLib
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableMap
import com.minerio.analytics.AmplitudeModule
import com.minerio.analytics.AppsFlyerModule
import com.minerio.core.reactnative.CoreModule
import com.minerio.module.AppModule
import com.mobilecreditcards.JavaScript
import com.mobilecreditcards.JavaScript.idle
import com.mobilecreditcards.JavaScript.waitFor
import com.mobilecreditcards.JavaScript.map
import com.mobilecreditcards.JsPromise
import com.mobilecreditcards.LaunchedApp
import com.mobilecreditcards.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DeepLinksAndAnalyticsTest {
  @get:Rule
  val app = LaunchedApp()

  /**
   * Reads `app.activity` before looking the module up in `JavaScript.context` and discards its
   * value; the `!!` fails the test when no module of type T is registered.
   */
  private inline fun <reified T : com.facebook.react.bridge.NativeModule> module() = app.activity.let { JavaScript.context.getNativeModule(T::class.java)!! }
  private val deepLinks get() = module<DeepLinkModule>()
  /**
   * Maps each recorded deep-link event to its "uri" string, keeping the order the events were
   * emitted in.
   */
  private fun routedToJs() = JavaScript.events(DeepLinkRouter.EVENT_DEEP_LINK).map { it.getString("uri") }

  /**
   * Depends on `route` calling its callback before it returns; otherwise `handled` is still null
   * and `handled!!` throws.
   */
  private fun route(uri: String): Boolean {
    var handled: Boolean? = null
    deepLinks.route(uri, Callback { handled = it[0] as Boolean })
    return handled!!
  }

  @Test
  fun linksReachJavaScriptOnceItRegistersAndEarlierOnesWait() {
    // Before registration `route` reports false, yet the link is kept: the last assertion expects
    // it to be delivered ahead of the link routed after `register()`.
    assertEquals(false, route("mcc://offers/early"))
    deepLinks.register()
    assertEquals(true, route("mcc://offers/now"))
    assertEquals(listOf("mcc://offers/early", "mcc://offers/now"), routedToJs())
  }

  @Test
  fun openNativelyDownloadsHttpIntoTheCacheAndOpensOtherSchemesDirectly() {
    // Port 0 lets the OS pick a free port, which is read back through `server.address.port`; the
    // handler declares a length of 5 to match the five bytes of "hello".
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/doc/1") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("hello".toByteArray()) } }
      start()
    }
    val downloaded = JsPromise()
    // The `finally` stops the server even when the wait throws or times out.
    try {
      deepLinks.openNatively("http://127.0.0.1:${server.address.port}/doc/1", downloaded.promise)
      waitFor { downloaded.settled }
    } finally {
      server.stop(0)
    }
    assertEquals(true, downloaded.value)
    val view = shadowOf(app.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    // The downloaded file is opened through a content URI on the file provider, and its last path
    // segment names the file written under `externalCacheDir`.
    assertEquals("com.mobilecreditcards.fileprovider", view.data!!.authority)
    assertEquals("hello", java.io.File(app.activity.externalCacheDir, view.data!!.lastPathSegment!!).readText())

    // When the download fails, the promise is rejected with a fixed message rather than resolved
    // with false.
    val failed = JsPromise().also { deepLinks.openNatively("http://127.0.0.1:9/gone.pdf", it.promise) }
    waitFor { failed.settled }
    assertEquals("failed to download file", failed.errorMessage)

    // A non-http scheme starts a view intent carrying the same URI, with no download; `idle()`
    // runs the queued main-thread work first.
    JsPromise().also { deepLinks.openNatively("tel:5551234", it.promise) }
    idle()
    assertEquals(Uri.parse("tel:5551234"), shadowOf(app.activity).nextStartedActivity.data)

    // Both settings screens are started from the application context, so they are read from the
    // application's shadow rather than the activity's.
    val application = shadowOf(RuntimeEnvironment.getApplication())
    deepLinks.openNotificationSettings()
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, application.nextStartedActivity.action)
    deepLinks.openAppSettings()
    assertEquals("package:com.mobilecreditcards", application.nextStartedActivity.dataString)
  }

  @Test
  fun aNotificationTapReachesTheRunningApp() {
    deepLinks.register()
    // Warm case: JavaScript has already registered, so the proxy hands the `deep_link_url` extra
    // straight to routing and also reports a push-opened analytics event.
    app.launch(BlueshiftDeepLinkProxyActivity::class.java, Intent().putExtra("deep_link_url", "mcc://offers/push"))
    assertEquals(listOf("mcc://offers/push"), routedToJs())
    assertEquals("NOTIFICATIONS.BLUESHIFT_PUSH_OPENED", JavaScript.events("NATIVE_ANALYTICS_EVENT").last().getString("eventName"))
  }

  @Test
  fun aNotificationTapStartsTheAppWhenItIsNotRunning() {
    // Cold case: the URI arrives as intent data, and the proxy's only visible effect is to start
    // `MainActivity`; the link reaches JavaScript only after the new activity is launched and
    // `register()` is called.
    val proxy = Robolectric.buildActivity(BlueshiftDeepLinkProxyActivity::class.java, Intent().setData(Uri.parse("mcc://offers/cold"))).setup().get()
    val start = shadowOf(proxy).nextStartedActivity
    assertEquals(MainActivity::class.java.name, start.component!!.className)
    app.launch(MainActivity::class.java, start)
    deepLinks.register()
    assertEquals(listOf("mcc://offers/cold"), routedToJs())
  }

  @Test
  fun attributionUtmDataIsKeptAndReportedToJavaScript() {
    val appModule = module<AppModule>()
    // With no conversion data yet, `getCurrentUtmData` resolves with an empty map.
    assertEquals(0, JsPromise().also { appModule.getCurrentUtmData(it.promise) }.map.toHashMap().size)
    // Of the three conversion keys, only the two `utm_` keys are kept: the final assertion expects
    // `media_source` to be dropped.
    AppsFlyerLib.getInstance().conversionDataListener.onConversionDataSuccess(mapOf("utm_source" to "google", "utm_campaign" to "spring", "media_source" to "ads"))
    assertEquals("google", UtmData.current!!.source)
    val utmEvent = JavaScript.events("NATIVE_ANALYTICS_EVENT").single { it.getString("eventName") == "UTM_DATA_RECEIVED_EVENT" }
    assertEquals("spring", utmEvent.getMap("data")!!.getString("utm_campaign"))
    assertEquals(mapOf("utm_source" to "google", "utm_campaign" to "spring"), JsPromise().also { appModule.getCurrentUtmData(it.promise) }.map.toHashMap())
  }

  @Test
  fun appsFlyerTracksEventsKeepsDebugDataAndTheCustomerId() {
    val appsFlyer = module<AppsFlyerModule>()
    // `trackEvent` resolves with true; a blank name such as " " is rejected, and the error's
    // "code" is the message the test checks.
    assertTrue(JsPromise().also { appsFlyer.trackEvent("purchase", map("amount" to 5.0), it.promise) }.value == true)
    assertEquals("eventName cannot be null", JsPromise().also { appsFlyer.trackEvent(" ", map(), it.promise) }.error!!.getString("code"))
    assertEquals("purchase", AppsFlyerLib.getInstance().trackedEvents.last().name)
    // The debug data lists the tracked events, so the last entry is the "purchase" event tracked
    // above.
    val debug = JsPromise().also { appsFlyer.getDebugData(it.promise) }.map
    assertEquals("purchase", debug.getArray("analyticsEvents")!!.let { it.getMap(it.size() - 1)!!.getString("eventName") })
    assertEquals("9.15.0", debug.getString("appVersion"))

    // The customer user id is the first two arguments joined by a colon, 42 and device giving
    // "42:device"; `idle()` is needed because the id is applied asynchronously.
    module<CoreModule>().setUserInfo("42", "device", "a@b.c")
    idle()
    assertEquals("42:device", AppsFlyerLib.getInstance().customerUserId)
  }

  @Test
  fun amplitudeLogsEventsAndIdentifiesTheUser() {
    val amplitude = module<AmplitudeModule>()
    assertTrue(JsPromise().also { amplitude.trackEvent("viewed", map("screen" to "home"), it.promise) }.value == true)
    // An empty event name is rejected.
    assertTrue(JsPromise().also { amplitude.trackEvent("", map(), it.promise) }.error != null)
    assertEquals("home", Amplitude.getInstance().loggedEvents.last().properties.getString("screen"))
    module<CoreModule>().setUserInfo("42", "device", "a@b.c")
    // List-valued user properties reach Amplitude's `$set` operation as a JSON array, with element
    // order kept.
    module<CoreModule>().setUserProperties(map("plan" to "gold", "cards" to listOf("visa", "amex")))
    idle()
    assertEquals("42", Amplitude.getInstance().userId)
    val set = Amplitude.getInstance().identifies.last().userPropertiesOperations.getJSONObject("\$set")
    assertEquals("gold", set.getString("plan"))
    assertEquals("[\"visa\",\"amex\"]", set.getJSONArray("cards").toString())
  }
}
