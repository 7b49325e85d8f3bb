/*
 * Robolectric tests for the core and utility native modules of the launched app. Each test looks a
 * module up on the JavaScript context, calls it directly, and checks the events JavaScript
 * received, system state from Robolectric shadows, or a real local HTTP request. Events are read
 * back through the JavaScript helper's record of everything emitted. Tests that need the bridge
 * read app.activity first.
 */
package com.minerio.core

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.OkHttpClientProvider
import com.minerio.config.ConfigModule
import com.minerio.core.event.IEventConsumer
import com.minerio.core.event.emitJsEvent
import com.minerio.core.event.emitThrottledJsEvent
import com.minerio.core.event.registerForEvents
import com.minerio.core.event.unregisterForEvents
import com.minerio.core.reactnative.CoreModule
import com.minerio.core.reactnative.LocalFeatureOverrides
import com.minerio.debug.DebugModule
import com.minerio.device.DeviceModule
import com.minerio.haptics.HapticsModule
import com.minerio.module.WindowUtilModule
import com.minerio.net.HttpClientModule
import com.minerio.performance.Logger
import com.minerio.performance.Stopwatch
import com.minerio.piggy.Piggy
import com.minerio.user.UserInfoChangedEvent
import com.minerio.user.UserPropertiesChangedEvent
import com.mobilecreditcards.BuildConfig
import com.mobilecreditcards.JavaScript
import com.mobilecreditcards.JavaScript.idle
import com.mobilecreditcards.JavaScript.map
import com.mobilecreditcards.JsPromise
import com.mobilecreditcards.LaunchedApp
import com.sun.net.httpserver.HttpServer
import okhttp3.Request
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CoreAndUtilityModulesTest {
  @get:Rule
  val app = LaunchedApp()

  /**
   * The reified type parameter picks the module class, so each call site names only the type.
   */
  private inline fun <reified T : com.facebook.react.bridge.NativeModule> module() = app.activity.let { JavaScript.context.getNativeModule(T::class.java)!! }

  /**
   * Records the user events posted to it, in the order they arrive, through its two event bus
   * subscriptions.
   */
  class Consumer : IEventConsumer {
    val received = mutableListOf<Any>()

    @Subscribe
    fun onEvent(event: UserInfoChangedEvent) = received.add(event)

    @Subscribe
    fun onEvent(event: UserPropertiesChangedEvent) = received.add(event)
  }

  @Test
  fun coreModulePostsUserEventsStoresFeatureOverridesAndCrashesOnDemand() {
    // Registered only around the two calls, so received holds exactly those two events in call
    // order.
    val consumer = Consumer().apply { registerForEvents() }
    val core = module<CoreModule>()
    core.setUserInfo("u1", "d1", "a@b.c")
    core.setUserProperties(map("plan" to "gold"))
    consumer.unregisterForEvents()
    assertEquals("a@b.c", (consumer.received[0] as UserInfoChangedEvent).emailAddress)
    assertEquals(mapOf("plan" to "gold"), (consumer.received[1] as UserPropertiesChangedEvent).props)

    core.writeLocalFeatureOverrides(Arguments.fromList(listOf(mapOf("name" to "APPTENTIVE", "value" to true))))
    assertTrue(LocalFeatureOverrides.isEnabled(LocalFeatureOverrides.Type.Apptentive))
    core.writeLocalFeatureOverrides(Arguments.fromList(listOf(mapOf("name" to "APPTENTIVE", "value" to false))))
    // Re-initialising from the application reads back the stored false even when the default is
    // true, so the value was saved, not just held in memory.
    LocalFeatureOverrides.init(RuntimeEnvironment.getApplication())
    assertFalse(LocalFeatureOverrides.isEnabled(LocalFeatureOverrides.Type.Apptentive, defaultValue = true))
    // forceCrash must throw a RuntimeException.
    assertThrows(RuntimeException::class.java) { core.forceCrash() }
  }

  @Test
  fun eventsReachJavaScriptOnceItIsReadyAndThrottledRepeatsAreDropped() {
    // Emitted before the activity is read. The test expects it to reach JavaScript exactly once
    // after that; MainApplication flushes pending events when React reaches Started.
    emitJsEvent("early", mapOf("n" to 1))
    app.activity
    assertEquals(1.0, JavaScript.events("early").single().getDouble("n"), 0.0)

    emitJsEvent("list", arrayListOf("a", "b"))
    // Both an ArrayList and a read-only List arrive in JavaScript as a ReadableArray.
    assertEquals(listOf("a", "b"), (JavaScript.context.emittedEvents.last().data as com.facebook.react.bridge.ReadableArray).toArrayList())
    emitJsEvent("one", listOf("c"))
    assertEquals(listOf("c"), (JavaScript.context.emittedEvents.last().data as com.facebook.react.bridge.ReadableArray).toArrayList())
    // Within a 60000 ms window the first throttled emit returns true and a repeat returns false,
    // so only one tick is sent.
    assertTrue(emitThrottledJsEvent("tick", throttleDurationMs = 60_000))
    assertFalse(emitThrottledJsEvent("tick", throttleDurationMs = 60_000))
    assertEquals(1, JavaScript.events("tick").size)
  }

  @Test
  fun configConstantsAreTheBuildConfigFields() {
    val constants = module<ConfigModule>().constants
    assertEquals(BuildConfig.VERSION_NAME, constants["VERSION_NAME"])
    // The expected keys come from BuildConfig's declared fields by reflection, so the check
    // follows whatever fields BuildConfig declares.
    assertEquals(BuildConfig::class.java.declaredFields.map { it.name }.toSet(), constants.keys)
  }

  @Test
  fun debugModuleSendsMemoryWarningsAndTheDevMenuOnAShake() {
    val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    // The accelerometer is added before the module is fetched, so it exists when the module is
    // looked up.
    shadowOf(sensors).addSensor(accelerometer)
    val debug = module<DebugModule>()
    debug.triggerMemoryWarning()
    debug.triggerMemoryHint()
    assertEquals(1, JavaScript.events("nwAppStateLowMemoryWarning").size)
    // A memory warning yields one low-memory event. A memory hint yields a trim warning with
    // hintType RUNNING_LOW.
    assertEquals("RUNNING_LOW", JavaScript.events("nwAppStateTrimMemoryWarning").single().getString("hintType"))

    repeat(3) {
      // Three strong readings on the x axis must produce exactly one SHOW_DEV_MENU event, not one
      // per reading.
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 0f, 0f)).build())
    }
    assertEquals(1, JavaScript.context.emittedEvents.count { it.name == "SHOW_DEV_MENU" })
  }

  @Test
  fun deviceModuleReportsTheSystemAndMemory() {
    val device = module<DeviceModule>()
    @Suppress("UNCHECKED_CAST")
    val info = device.constants["systemInfo"] as Map<String, Any>
    assertEquals("9.15.0", info["appVersion"])
    assertEquals("Android", info["systemName"])
    // uniqueId must stay the same across two reads of the constants.
    assertEquals(info["uniqueId"], (module<DeviceModule>().constants["systemInfo"] as Map<*, *>)["uniqueId"])
    val memory = JsPromise().also { device.getCurrentMemoryUsage(it.promise) }
    assertTrue(memory.map.getDouble("usedManagedMemoryMb") > 0)
  }

  @Test
  fun windowUtilsSetTheSoftInputMode() {
    val resize = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    val promise = JsPromise().also { module<WindowUtilModule>().setWindowSoftInput(resize, it.promise) }
    idle()
    assertEquals(true, promise.value)
    // Masked with SOFT_INPUT_MASK_ADJUST because softInputMode also carries state bits that are
    // not under test.
    assertEquals(resize, app.activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
  }

  @Test
  fun requestsCarryTheHeadersTheUserAgentAndTheClientVersion() {
    val received = mutableListOf<Map<String, List<String>>>()
    // Port 0 lets the system pick a free port. The handler records the headers and replies 204
    // with length -1, which sends no body.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange -> received.add(exchange.requestHeaders.toMap()); exchange.sendResponseHeaders(204, -1); exchange.close() }
      start()
    }
    try {
      module<HttpClientModule>().setHttpHeaders(map("X-Session" to "abc"))
      OkHttpClientProvider.createClient().newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/").build()).execute().close()
    } finally {
      // Stopped in finally, so a failed call cannot leave the server running.
      server.stop(0)
    }
    val headers = received.single()
    // HttpServer normalises header names to a capital first letter and lower case after it, hence
    // "X-session" and "User-agent".
    assertEquals(listOf("abc"), headers["X-session"])
    // The client version header carries VERSION_NAME, 9.15.0.
    assertEquals(listOf("9.15.0"), headers["X-client-version"])
    assertTrue(headers["User-agent"]!!.single().startsWith("MobileCreditCards/9.15.0"))
  }

  @Test
  fun logsAndStopwatchesReachJavaScriptThroughPiggyOnlyWhenEnabled() {
    app.activity
    val piggy = Piggy.instance(RuntimeEnvironment.getApplication())
    fun piggyEvents() = JavaScript.events(Piggy.EVENT).map { it.getString("type") }
    // While Piggy is disabled, a log line and a stopwatch start send nothing at all.
    piggy.enabled = false
    Logger("Test").i("quiet")
    Stopwatch.NAVIGATION.start("hidden")
    assertTrue(piggyEvents().isEmpty())

    piggy.enabled = true
    Logger("Test").w("loud")
    Stopwatch.NAVIGATION.start("push")
    Stopwatch.NAVIGATION.stop("push")
    piggy.enabled = false
    // Exactly console, stopwatch/create, stopwatch/start and stopwatch/stop, in that order. The
    // create appears even though the stopwatch was already used while disabled.
    assertEquals(listOf("console", "stopwatch/create", "stopwatch/start", "stopwatch/stop"), piggyEvents())
    val console = JavaScript.events(Piggy.EVENT).first().getMap("data")!!
    assertEquals("loud", console.getString("message"))
    val stop = JavaScript.events(Piggy.EVENT).last().getMap("data")!!
    assertEquals("Navigation", stop.getString("stopwatchName"))
    // The stop event names the Navigation stopwatch and carries a context map.
    assertNotNull(stop.getMap("context"))
  }

  @Test
  fun hapticsPlayTheSelectionVibration() {
    module<HapticsModule>().selection()
    val vibrator = RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    assertTrue(shadowOf(vibrator).isVibrating)
    // The selection haptic must vibrate for 100 ms.
    assertEquals(100L, shadowOf(vibrator).milliseconds)
  }
}
