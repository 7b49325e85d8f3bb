package com.mobilecreditcards

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.minerio.navigation.R
import com.minerio.navigation.view.ReactScreenView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: starts the app under Robolectric as Android does, sets a root of one
 * screen as JavaScript does on start, and prints what is on screen and what JavaScript received.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @get:Rule
  val app = LaunchedApp()

  @Test
  fun start() {
    val activity = app.activity
    val promise = JsPromise()
    JavaScript.navigation.setRoot(
      JavaScript.stackRoot("root", JavaScript.screen("home", "root", "Welcome", "HomeScreen")), promise.promise
    )
    JavaScript.idle()
    val screen = activity.rootView!!.top() as ReactScreenView
    println("activity: ${activity.javaClass.simpleName}, root: ${activity.rootView!!.javaClass.simpleName}")
    println("toolbar title: ${screen.findViewById<Toolbar>(R.id.screenTopBar)!!.title}")
    println("React root started with component: ${screen.componentName}")
    println("setRoot resolved: ${promise.value}")
    JavaScript.context.emittedEvents.forEach { println("JavaScript received: $it") }
  }
}
