/*
 * Covers the device session module and the carousel view manager. The session tests call
 * initializeSession and addDetail against a local server on the port of the lorvaraUrl system
 * property. They poll with waitFor because requests complete off the main thread. The carousel
 * tests build the view through the manager registered as "NWCarouselView" and attach it to the
 * activity's content view. They feed it props, children and commands as React Native would, then
 * idle the main looper before reading the ViewPager2 it wraps.
 */
package com.minerio.transunion

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.sun.net.httpserver.HttpServer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.views.view.ReactViewGroup
import com.minerio.carousel.CarouselView
import com.minerio.carousel.CarouselViewManager
import com.mobilecreditcards.JavaScript
import com.mobilecreditcards.JavaScript.idle
import com.mobilecreditcards.JavaScript.waitFor
import com.mobilecreditcards.JavaScript.map
import com.mobilecreditcards.JsPromise
import com.mobilecreditcards.LaunchedApp
import lorvaraserver.SessionServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class TransUnionAndCarouselTest {
  @get:Rule
  val app = LaunchedApp()

  /**
   * Reading app.activity launches the app first, so the React context holds the module.
   */
  private val transUnion get() = app.activity.let { JavaScript.context.getNativeModule(TransUnionModule::class.java)!! }

  @Test
  fun aDeviceSessionIsCreatedOnTheServerAndTakesDetails() {
    // With no server yet on that port, the call rejects with the module's response-error code.
    val unreachable = JsPromise().also { transUnion.initializeSession(it.promise) }
    waitFor { unreachable.settled }
    assertEquals("onResponseError: called", unreachable.error!!.getString("code"))

    SessionServer(URI(System.getProperty("lorvaraUrl")).port).use { server ->
      val first = JsPromise().also { transUnion.initializeSession(it.promise) }
      val second = JsPromise().also { transUnion.initializeSession(it.promise) }
      // Two overlapping calls resolve to the same session id, so only one session is created for
      // both.
      waitFor { first.settled && second.settled }
      val sessionId = first.value as String
      assertEquals(sessionId, second.value)
      val session = server.session(sessionId)
      // Creating the session records exactly one detail, with Referer "initialize".
      assertEquals("initialize", session.details.single().getString("Referer"))
      assertTrue(session.devices.getJSONObject(0).getJSONObject("Attributes").has("Model"))
      // The last analytics event with this event name reports that both the device identifier and
      // the model attribute were found.
      val deviceInfo = JavaScript.events("NATIVE_ANALYTICS_EVENT").last { it.getString("eventName") == "LORVARA_RETRIEVED_DEVICE_INFO" }
      assertEquals(true, deviceInfo.getMap("data")!!.getBoolean("isDeviceIdentifierPresent"))
      assertEquals(true, deviceInfo.getMap("data")!!.getBoolean("isModelAttributePresent"))

      // addDetail resolves true after an idle. The server receives the detail asynchronously, so
      // waitFor polls for the second entry.
      assertEquals(true, JsPromise().also { transUnion.addDetail(sessionId, "checkout", it.promise) }.also { idle() }.value)
      waitFor { session.details.size == 2 }
      assertEquals("checkout", session.details.last().getString("Referer"))
    }
  }

  @Test
  fun aSessionAnsweredWithoutAnIdIsStartedAgainByTheNextCall() {
    val port = URI(System.getProperty("lorvaraUrl")).port
    // A bare HttpServer on the same port answers every path with status 201 and the two-byte body
    // "{}". This is a success that carries no session id.
    val noId = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
      createContext("/") { it.sendResponseHeaders(201, 2); it.responseBody.use { body -> body.write("{}".toByteArray()) } }
      start()
    }
    val empty = JsPromise()
    try {
      transUnion.initializeSession(empty.promise)
      waitFor { empty.settled }
    } finally {
      // Stopping in finally frees the port for SessionServer even if waiting throws.
      noId.stop(0)
    }
    assertEquals("onResponseSuccess: empty guid received", empty.error!!.getString("code"))

    SessionServer(port).use { server ->
      val next = JsPromise().also { transUnion.initializeSession(it.promise) }
      waitFor { next.settled }
      assertNotNull(server.session(next.value as String))
    }
  }

  private val context get() = app.activity.let { JavaScript.context as ReactApplicationContext }
  /**
   * The manager is found by its React view name among the context's view managers.
   */
  private val manager get() = context.viewManagers.single { it.name == "NWCarouselView" } as CarouselViewManager

  /** A carousel as React Native creates it, attached to the activity. */
  private fun attachedCarousel() =
    manager.createView(ThemedReactContext(context, app.activity)).also { app.activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(it) }

  @Test
  fun theCarouselPagesItsChildrenAndTellsJavaScriptWhichIsShown() {
    val carousel = attachedCarousel()
    val pages = List(4) { ReactViewGroup(app.activity) }
    // Props arrive as bridge values, so numbers are doubles, and negativeMargin is given in dp.
    manager.updateProperties(carousel, map("initialItem" to 1.0, "alignment" to "left", "negativeMargin" to 10.0, "autoplay" to false))
    manager.addViews(carousel, pages.toMutableList())
    idle()
    val pager = carousel.getChildAt(0) as ViewPager2
    assertEquals(1, pager.currentItem)
    assertEquals(CarouselView.Adapter.Alignment.Left, carousel.adapter.alignment)
    // negativeMargin is stored in pixels: 10 dp times the screen density, truncated to an Int, so
    // 10 at density 1.0 and 20 at 2.0.
    assertEquals((10 * app.activity.resources.displayMetrics.density).toInt(), carousel.negativeMargin)
    manager.updateProperties(carousel, map("alignment" to null))
    // Setting alignment to null falls back to Center.
    assertEquals(CarouselView.Adapter.Alignment.Center, carousel.adapter.alignment)
    // Page 1's grandparent is the pager's RecyclerView, so each page sits inside one item
    // container.
    assertSame(pager.getChildAt(0) as RecyclerView, pages[1].parent.parent)

    // The command id comes from commandsMap, and its single argument is the target index 3.0.
    manager.receiveCommand(carousel, manager.commandsMap!!["snapToItem"]!!, Arguments.fromList(listOf(3.0)))
    idle()
    assertEquals(3, pager.currentItem)
    // Item changes are sent through the UIManagerModule's event dispatcher, and the last event
    // names item 3.
    val events = context.getNativeModule(UIManagerModule::class.java)!!.eventDispatcher.dispatchedEvents
    assertEquals("itemChangedEvent", events.last().eventName)
    assertEquals(3, events.last().payload.getInt("itemIndex"))

    manager.updateProperties(carousel, map("autoplay" to true, "autoplayInterval" to 2000.0))
    idle(2100)
    // With a 2000 ms interval, 2100 ms allows one advance, and from item 3 of 4 that wraps to item
    // 0.
    assertEquals(0, pager.currentItem)
  }

  @Test
  fun theCarouselShowsItsInitialItemWhenThePagesComeOneByOne() {
    val carousel = attachedCarousel()
    manager.updateProperties(carousel, map("initialItem" to 2.0, "autoplay" to false))
    // Each page is added at the current child count, so it is appended after the others.
    val pages = List(4) { ReactViewGroup(app.activity).also { page -> manager.addView(carousel, page, manager.getChildCount(carousel)) } }
    idle()
    val pager = carousel.getChildAt(0) as ViewPager2
    // Even when children arrive one at a time, the pager settles on initialItem 2 and is not left
    // mid-scroll.
    assertEquals(listOf(2, ViewPager2.SCROLL_STATE_IDLE), listOf(pager.currentItem, pager.scrollState))
    // Page 2's item container has left 0, so it is laid out in place rather than offset.
    assertEquals(0, (pages[2].parent as View).left)
  }
}
