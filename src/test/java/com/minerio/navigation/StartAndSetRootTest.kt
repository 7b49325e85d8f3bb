/*
 * Checks what the app does at launch and on its first setRoot calls, under Robolectric with the
 * LaunchedApp rule. Tests read state from the activity, the React context and the events
 * JavaScript received. They drive navigation through NavigationModule with JsPromise objects and
 * call JavaScript.idle so the main looper runs queued work before asserting. The rule launches
 * MainActivity lazily, so each test reads app.activity or app.controller before anything that
 * needs the React context.
 */
package com.minerio.navigation

import androidx.appcompat.widget.Toolbar
import com.minerio.navigation.view.EmptyRootView
import com.minerio.navigation.view.ReactScreenView
import com.minerio.navigation.view.StackRootView
import com.mobilecreditcards.JavaScript
import com.mobilecreditcards.JsPromise
import com.mobilecreditcards.LaunchedApp
import com.mobilecreditcards.MainActivity
import com.mobilecreditcards.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndSetRootTest {
  /**
   * Each test gets its own launch, and every activity it started is finished and destroyed
   * afterwards.
   */
  @get:Rule
  val app = LaunchedApp()

  @Test
  fun appStartsAndJavaScriptIsToldItIsReady() {
    val activity = app.activity
    assertTrue(NavigationApplication.instance is MainApplication)
    assertTrue(MainActivity.running)
    assertTrue(activity.rootView is EmptyRootView)
    assertSame(activity, JavaScript.context.currentActivity)
    // Exactly one onReady event, so the ready signal is sent once for this launch.
    assertEquals(1, JavaScript.events("onReady").size)
  }

  @Test
  fun theReactContextStaysWhileAnotherReactActivityLives() {
    val first = app.controller
    // Reading app.activity first forces the lazy launch, so the React context exists before it is
    // captured.
    val context = app.activity.let { JavaScript.context }
    app.launch(MainActivity::class.java)
    // The first activity is destroyed while the second is still alive, and the application must
    // keep the very same React context object.
    first.pause().stop().destroy()
    assertSame(context, NavigationApplication.instance.reactContext)
  }

  @Test
  fun setRootShowsTheStackAndResolvesWithItsIds() {
    val activity = app.activity
    val promise = JsPromise()
    JavaScript.navigation.setRoot(JavaScript.stackRoot("root", JavaScript.screen("home", "root", "Welcome", "Home")), promise.promise)
    // setRoot's work runs on the main looper; without this idle, rootView and the promise would
    // not be set yet.
    JavaScript.idle()

    val screen = activity.rootView!!.top() as ReactScreenView
    assertTrue(activity.rootView is StackRootView)
    assertEquals("Welcome", screen.findViewById<Toolbar>(R.id.screenTopBar)!!.title)
    // The screen's first child is the React root, and it carries the component name passed as the
    // screen's fourth argument.
    assertEquals("Home", (screen.getChildAt(0) as com.facebook.react.ReactRootView).jsModuleName)
    assertEquals("root", promise.map.getString("containerId"))
    assertEquals(listOf("home"), promise.map.getArray("screenIds")!!.toArrayList())
    assertEquals("stack", JavaScript.events("onRootSettled").single().getString("type"))
    assertTrue(NavigationModule.registered("root"))
  }

  @Test
  fun setRootThatFailsValidationRejectsAndKeepsTheRoot() {
    val activity = app.activity
    val root = activity.rootView
    val noScreens = JsPromise()
    val unknownType = JsPromise()
    JavaScript.navigation.setRoot(JavaScript.stackRoot("root"), noScreens.promise)
    // Both calls are queued before a single idle, and each is rejected on its own promise: one for
    // a stack with no screens, one for an unknown root type.
    JavaScript.navigation.setRoot(JavaScript.map("type" to "grid"), unknownType.promise)
    JavaScript.idle()

    assertEquals("one or more screens must be specified", noScreens.errorMessage)
    assertTrue(unknownType.errorMessage!!.contains("grid"))
    // The same rootView instance shows that a rejected setRoot leaves the current root in place.
    assertSame(root, activity.rootView)
    assertNull(noScreens.value)
  }
}
