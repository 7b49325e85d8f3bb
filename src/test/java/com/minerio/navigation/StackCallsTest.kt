/*
 * Robolectric tests of stack navigation in a single container "root": push, pop, replace, back
 * handling, `queryStack`, top-bar updates and their buttons, the screen-config view manager,
 * rejections, call queuing and `Screen` serialization. Before each test, the stack is set to a
 * single "home" screen whose component is "Home". The getters re-read the activity's root view
 * each time, so they reflect the stack after each call. Navigation calls go through `call`, which
 * returns a `JsPromise` whose result, error message or settled flag the tests assert on.
 */
package com.minerio.navigation

import android.graphics.Color
import android.os.Bundle
import android.os.Parcel
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.views.view.ReactViewGroup
import com.minerio.navigation.ext.getColor
import com.minerio.navigation.ext.putColor
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.view.ReactScreenView
import com.mobilecreditcards.JavaScript
import com.mobilecreditcards.JavaScript.call
import com.mobilecreditcards.JavaScript.idle
import com.mobilecreditcards.JavaScript.map
import com.mobilecreditcards.JavaScript.navigation
import com.mobilecreditcards.JavaScript.screen
import com.mobilecreditcards.JsPromise
import com.mobilecreditcards.LaunchedApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StackCallsTest {
  @get:Rule
  val app = LaunchedApp()

  /**
   * Throws if the activity has no root view or the root has no stack view.
   */
  private val stack get() = app.activity.rootView!!.stackView!!
  /**
   * Lists screen ids from index 0 upwards, bottom first, so "home" comes first and the top screen
   * comes last.
   */
  private val screenIds get() = (0 until stack.stackCount).map { stack[it]!!.screenId }
  /**
   * The top screen is cast to `ReactScreenView`, so a top of any other type makes the test fail.
   */
  private val topScreen get() = app.activity.rootView!!.top() as ReactScreenView
  private val toolbar get() = topScreen.findViewById<Toolbar>(R.id.screenTopBar)!!

  /**
   * Runs before every test, so each one starts from the stack ["home"].
   */
  @Before
  fun setRootWithHome() {
    app.activity
    call(navigation::setRoot, JavaScript.stackRoot("root", screen("home", "root", componentName = "Home")))
  }

  private fun push(vararg ids: String) = call(navigation::push, map("containerId" to "root", "screens" to ids.map { screen(it, "root") }))

  /**
   * Extra pairs select the pop type and its arguments; with none, a single screen is popped.
   */
  private fun pop(vararg options: Pair<String, Any?>) = call(navigation::pop, map("containerId" to "root", *options))

  @Test
  fun pushPutsTheScreensOnTopAndTellsWhichAppearedAndDisappeared() {
    // The push result lists only the new screens; the appear and disappear events name the new top
    // and the old top, and the appear event carries the animation type.
    val one = push("detail")
    assertEquals(listOf("detail"), one.map.getArray("screenIds")!!.toArrayList())
    assertEquals("detail", topScreen.screenId)
    assertEquals("detail", JavaScript.events("onScreenDidAppear").last().getString("screenId"))
    assertEquals("home", JavaScript.events("onScreenDidDisappear").last().getString("screenId"))
    assertEquals("slideInLeft", JavaScript.events("onScreenDidAppear").last().getMap("animation")!!.getString("type"))

    // Several screens pushed at once keep their given order, with the last one on top.
    val two = push("a", "b")
    assertEquals(listOf("a", "b"), two.map.getArray("screenIds")!!.toArrayList())
    assertEquals(listOf("home", "detail", "a", "b"), screenIds)
  }

  @Test
  fun popTakesOneACountToTheRootOrUntilAScreen() {
    push("a", "b", "c", "d")
    // Trace: [home,a,b,c,d] becomes [home,a,b,c] after one pop, then [home,a] after a count of 2;
    // after pushing x and y, "until a" returns to [home,a], and "toRoot" leaves [home]. A further
    // toRoot with nothing above the root is rejected.
    pop()
    assertEquals(listOf("home", "a", "b", "c"), screenIds)
    pop("type" to "count", "count" to 2.0)
    assertEquals(listOf("home", "a"), screenIds)
    push("x", "y")
    pop("type" to "until", "screenId" to "a")
    assertEquals(listOf("home", "a"), screenIds)
    val toRoot = pop("type" to "toRoot")
    assertTrue(toRoot.settled && toRoot.error == null)
    assertEquals(listOf("home"), screenIds)
    assertEquals("pop() operation called, but no screens to pop", pop("type" to "toRoot").errorMessage)
  }

  @Test
  fun replaceSwapsTheTopScreenOrTheWholeStack() {
    push("a", "b")
    // The "top" type swaps only the top screen, turning [home,a,b] into [home,a,c]; with no type
    // the whole stack is replaced, root included, and the new ids are returned.
    call(navigation::replace, map("containerId" to "root", "type" to "top", "screens" to listOf(screen("c", "root"))))
    assertEquals(listOf("home", "a", "c"), screenIds)
    val whole = call(navigation::replace, map("containerId" to "root", "screens" to listOf(screen("x", "root"), screen("y", "root"))))
    assertEquals(listOf("x", "y"), screenIds)
    assertEquals(listOf("x", "y"), whole.map.getArray("screenIds")!!.toArrayList())
  }

  @Test
  fun backPopsFromJavaScriptAndFromTheBackButton() {
    push("a", "b")
    // `back` from JavaScript pops one screen, and so does the hardware back press after `idle()`.
    val back = call(navigation::back, map("containerId" to "root"))
    assertTrue(back.settled && back.error == null)
    assertEquals(listOf("home", "a"), screenIds)
    app.activity.onBackPressed()
    idle()
    assertEquals(listOf("home"), screenIds)

    // With `cancelDefaultBackPress` set, a back press is sent to JavaScript as "onBackPressed" and
    // the screen stays on the stack.
    call(navigation::push, map("containerId" to "root", "screens" to listOf(screen("form", "root") + ("cancelDefaultBackPress" to true))))
    app.activity.onBackPressed()
    idle()
    assertEquals("form", JavaScript.events("onBackPressed").single().getString("screenId"))
    assertEquals(listOf("home", "form"), screenIds)

    // Once only the root remains, a back press finishes the activity instead of popping.
    call(navigation::pop, map("containerId" to "root"))
    app.activity.onBackPressed()
    idle()
    assertTrue(app.activity.isFinishing)
  }

  @Test
  fun queryStackResolvesTheScreensTopFirst() {
    push("detail")
    // `queryStack` lists the screens top first and gives the count as a double, so index 0 is
    // "detail" and index 1 is the root "home".
    val stackMap = call(navigation::queryStack, map("containerId" to "root")).map
    assertEquals("root", stackMap.getString("containerId"))
    assertEquals(2.0, stackMap.getDouble("count"), 0.0)
    val screens = stackMap.getArray("screens")!!
    assertEquals("detail", screens.getMap(0)!!.getString("screenId"))
    assertEquals("Home", screens.getMap(1)!!.getString("componentName"))
    assertEquals("component", screens.getMap(1)!!.getString("type"))
    assertEquals(listOf("root", "root"), (0 until screens.size()).map { screens.getMap(it)!!.getString("containerId") })

    // Replacing the root destroys the old screens, and their destroy events still carry their old
    // container id.
    call(navigation::setRoot, JavaScript.stackRoot("profile", screen("me", "profile")))
    assertEquals("root", JavaScript.events("onScreenWillDestroy").single { it.getString("screenId") == "detail" }.getString("containerId"))
  }

  @Test
  fun updateScreenRedrawsTheTopBarAndItsButtonsTalkToJavaScript() {
    // Colors are passed as doubles, the number type the bridge maps carry.
    val red = Color.RED.toDouble()
    val update = call(navigation::updateScreen, map(
      "screenId" to "home", "containerId" to "root", "componentName" to "Home",
      "topBar" to mapOf(
        "title" to "Settings", "backgroundColor" to red, "textColor" to Color.WHITE.toDouble(),
        "rightButtons" to listOf(
          mapOf("id" to "save", "title" to "Save", "badge" to mapOf("count" to 3.0)),
          mapOf("id" to "share", "title" to "Share", "enabled" to false),
        ),
      ),
    ))
    idle()
    assertEquals("Settings", update.map.getMap("topBar")!!.getString("title"))
    assertEquals("Settings", toolbar.title)
    assertEquals(Color.RED, (toolbar.background as ColorDrawable).color)
    // Right buttons are laid out from the right: the last one given comes first.
    val (share, save) = (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }
    assertEquals("Share", ((share.actionView as ViewGroup).getChildAt(0) as TextView).text)
    assertFalse(share.isEnabled)
    val saveView = save.actionView as ViewGroup
    // The badge is the action view's second child, and its count text is that badge group's last
    // child.
    assertEquals("3", (saveView.getChildAt(1) as ViewGroup).let { badge -> (badge.getChildAt(badge.childCount - 1) as TextView).text })

    // Clicking the button's first child sends the screen, container and button ids to JavaScript.
    saveView.getChildAt(0).performClick()
    assertEquals(listOf("home", "root", "save"), JavaScript.events("onTopBarButtonPressed").single().let {
      listOf(it.getString("screenId"), it.getString("containerId"), it.getString("buttonId"))
    })
    // With "detail" on top the toolbar shows a back ImageButton; tapping it emits
    // "onTopBarBackButtonPressed" and pops back to home.
    push("detail")
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
    idle()
    assertEquals("detail", JavaScript.events("onTopBarBackButtonPressed").single().getString("screenId"))
    assertEquals(listOf("home"), screenIds)
  }

  @Test
  fun colorUpdatesArrivingDuringAFadeAreAllApplied() {
    // Fires an update without waiting for its promise, so several can be queued before any is
    // applied.
    fun update(color: Int) = navigation.updateScreen(map("screenId" to "home", "containerId" to "root", "componentName" to "Home",
      "topBar" to mapOf("title" to "Home", "backgroundColor" to color.toDouble())), JsPromise().promise)
    // Three color updates are queued back to back; after `idle()` the last one, red, must be the
    // toolbar color.
    listOf(Color.BLUE, Color.GREEN, Color.RED).forEach(::update)
    idle()
    assertEquals(Color.RED, (toolbar.background as ColorDrawable).color)
  }

  @Test
  fun updateScreenRejectsAScreenNotShownAndAButtonWithNeitherTitleNorImage() {
    // An id missing from the container is rejected, and a top-bar button with only an id and no
    // title or image is rejected too.
    assertEquals("screen not found", call(navigation::updateScreen, map("screenId" to "ghost", "containerId" to "root", "componentName" to "Home")).errorMessage)
    val blank = call(navigation::updateScreen, map(
      "screenId" to "home", "containerId" to "root", "componentName" to "Home",
      "topBar" to mapOf("title" to "Blank", "rightButtons" to listOf(mapOf("id" to "nothing"))),
    ))
    assertEquals("topBar button must have a title or image!", blank.errorMessage)
  }

  @Test
  fun theScreenConfigViewsOptionsPropUpdatesTheScreen() {
    // Finds the view manager by its registered name, so the "options" prop can be applied as
    // JavaScript would apply it.
    @Suppress("UNCHECKED_CAST")
    val manager = JavaScript.context.viewManagers.single { it.name == "NWScreenConfig" } as ViewManager<ReactViewGroup, *>
    val view = manager.createView(ThemedReactContext(JavaScript.context as com.facebook.react.bridge.ReactApplicationContext, app.activity))
    // The "options" prop carries the same fields as `updateScreen` and redraws the matching
    // screen's toolbar once `idle()` runs.
    manager.updateProperties(view, map("options" to mapOf("screenId" to "home", "containerId" to "root", "componentName" to "Home", "topBar" to mapOf("title" to "From props"))))
    idle()
    assertEquals("From props", toolbar.title)
  }

  @Test
  fun aContainerThatNoRouterHoldsRejects() {
    // A container id that no router has registered is rejected with that id in the message.
    val push = call(navigation::push, map("containerId" to "nowhere", "screens" to listOf(screen("a", "nowhere"))))
    assertEquals("router with containerId=nowhere not registered", push.errorMessage)
  }

  @Test
  fun callsWaitWhileTheRouterIsPausedOrNavigationSuspended() {
    // While the activity is paused, a push stays pending and the stack is unchanged; after resume
    // and `idle()` it is applied.
    app.controller.pause()
    val whilePaused = push("a")
    assertFalse(whilePaused.settled)
    assertEquals(listOf("home"), screenIds)
    app.controller.resume()
    idle()
    assertEquals(listOf("home", "a"), screenIds)

    // Suspending navigation holds calls in the same way until suspension ends.
    NavigationModule.setSuspended(true)
    push("b")
    assertEquals(listOf("home", "a"), screenIds)
    NavigationModule.setSuspended(false)
    idle()
    assertEquals(listOf("home", "a", "b"), screenIds)
  }

  @Test
  fun screensSurviveTheBundleAndParcelRoundTrips() {
    fun button(id: String) = Bundle().apply { putString("id", id); putString("title", id) }
    // The bundle covers nested pass props, one of them null, a top bar with a parcelable list of
    // buttons, and a set flag, so the round trips exercise each of these paths.
    val screen = Screen(Bundle().apply {
      putString("screenId", "s"); putString("containerId", "c"); putString("componentName", "C")
      putDouble("backgroundColor", Color.BLUE.toDouble())
      putBundle("passProps", Bundle().apply { putString("offer", "gold"); putString("promo", null) })
      putBundle("topBar", Bundle().apply { putString("title", "T"); putParcelableArrayList("rightButtons", arrayListOf(button("a"), button("b"))) })
    }).apply { flags.set(40) }
    // The bundle copy must keep the color and compare equal with the same hash code; the parcel is
    // rewound with `setDataPosition(0)` before it is read back.
    val rebuilt = Screen(screen.toBundle())
    assertEquals(Color.BLUE, rebuilt.backgroundColor)
    assertEquals(screen, rebuilt)
    assertEquals(screen.hashCode(), rebuilt.hashCode())
    val parcel = Parcel.obtain().apply { screen.writeToParcel(this, 0); setDataPosition(0) }
    assertEquals(screen, Screen(parcel))
    // `getColor` gives null for a missing key and returns a value stored with `putColor`
    // unchanged.
    assertNull(Bundle().getColor("missing"))
    assertEquals(Color.GREEN, Bundle().apply { putColor("c", Color.GREEN) }.getColor("c"))
  }
}
