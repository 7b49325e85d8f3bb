/*
 * Drives the tab root, each tab's stack, modals and the overlay through NavigationModule calls
 * made as JavaScript would. Before each test, a three-tab root is set in which tab N has container
 * id "tabN" and root screen "tabN-root", so every test starts on tab 0. The helpers walk from the
 * root view down through nested IReactComponentStack tops to the top-most screen, so assertions
 * see the screen inside any modal. JavaScript.call runs each method and then idles the main
 * looper, and emitted events are read back by name.
 */
package com.minerio.navigation

import androidx.appcompat.widget.Toolbar
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minerio.navigation.view.ModalStack
import com.minerio.navigation.view.ReactScreenView
import com.minerio.navigation.view.TabRootView
import com.mobilecreditcards.JavaScript
import com.mobilecreditcards.JavaScript.call
import com.mobilecreditcards.JavaScript.idle
import com.mobilecreditcards.JavaScript.map
import com.mobilecreditcards.JavaScript.navigation
import com.mobilecreditcards.JavaScript.screen
import com.mobilecreditcards.JsPromise
import com.mobilecreditcards.LaunchedApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsAndModalsTest {
  @get:Rule
  val app = LaunchedApp()

  /**
   * The non-null assertion is safe to rely on only after setTabRoot has set a root, which runs
   * before every test.
   */
  private val root get() = app.activity.rootView!!
  /** The screen on top, inside any modal. */
  private val top get() = generateSequence(root.top()) { (it as? IReactComponentStack)?.top() }.last()

  /**
   * The cast fails if the top-most view is not a screen; the toolbar is then looked up by its id
   * inside that screen.
   */
  private val toolbar get() = (top as ReactScreenView).findViewById<Toolbar>(R.id.screenTopBar)!!

  /**
   * For index 1 this builds tab id "tab1", title "Tab 1" and root screen "tab1-root" in container
   * "tab1". The screen's container matches the tab id, which is the id that push, pop and
   * queryStack address.
   */
  private fun tab(index: Int) = mapOf("id" to "tab$index", "title" to "Tab $index", "screen" to screen("tab$index-root", "tab$index"))

  @Before
  fun setTabRoot() {
    // Reading the activity launches MainActivity first, because the navigation module lives in its
    // React context.
    app.activity
    call(navigation::setRoot, map("type" to "tabs", "screenId" to "tabs", "tabs" to listOf(tab(0), tab(1), tab(2))))
  }

  @Test
  fun tabRootShowsOneItemPerTabAndSwitchesBetweenTheirStacks() {
    val tabs = root as TabRootView
    val bottomNav = tabs.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!
    // There is one menu item per tab, in the order of the tabs list.
    assertEquals(listOf("Tab 0", "Tab 1", "Tab 2"), (0 until bottomNav.menu.size()).map { bottomNav.menu.getItem(it).title })
    assertEquals("tab0-root", top.screenId)

    // The next assertion expects menu item id 1 to select the second tab, so item ids follow tab
    // indexes.
    bottomNav.selectedItemId = 1
    idle()
    assertEquals("tab1-root", top.screenId)
    // tabIndex arrives as a double because the bridge passes all numbers as doubles.
    assertEquals(1.0, JavaScript.events("onTabSwitchedManually").last().getDouble("tabIndex"), 0.0)

    call(navigation::push, map("containerId" to "tab1", "screens" to listOf(screen("detail", "tab1"))))
    assertEquals("detail", top.screenId)
    // switchToTab resolves with the screen now shown. The "detail" screen pushed on tab1 stays on
    // that tab's stack.
    val switched = call(navigation::switchToTab, map("index" to 0.0))
    assertEquals("tab0-root", switched.map.getString("screenId"))
    assertEquals("tab0-root", top.screenId)

    // With popToRoot set, switching to tab1 also drops "detail", so "tab1-root" is shown.
    val back = call(navigation::switchToTab, map("index" to 1.0, "popToRoot" to true))
    assertTrue(back.settled && back.error == null)
    assertEquals("tab1-root", top.screenId)

    call(navigation::push, map("containerId" to "tab1", "screens" to listOf(screen("again", "tab1"))))
    // Selecting the tab that is already selected pops its stack back to root. It also emits
    // onTabPoppedToRoot exactly once, with the tab's container id.
    bottomNav.selectedItemId = 1
    idle()
    assertEquals("tab1-root", top.screenId)
    assertEquals("tab1", JavaScript.events("onTabPoppedToRoot").single().getString("containerId"))
  }

  @Test
  fun aTabsStackAnswersWithTheTabsContainerAndItsRootShowsNoBackArrow() {
    // A tab's root screen shows no navigation icon, because nothing lies beneath it.
    assertNull(toolbar.navigationIcon)
    call(navigation::push, map("containerId" to "tab0", "screens" to listOf(screen("detail", "tab0"))))
    val stack = call(navigation::queryStack, map("containerId" to "tab0")).map
    // queryStack reports the tab id both as the stack's containerId and on its first screen.
    assertEquals(listOf("tab0", "tab0"), listOf(stack.getString("containerId"), stack.getArray("screens")!!.getMap(0)!!.getString("containerId")))
    call(navigation::pop, map("containerId" to "tab0"))
    // Popping "detail" emits a single onScreenWillDestroy carrying the tab's container id.
    assertEquals("tab0", JavaScript.events("onScreenWillDestroy").single().getString("containerId"))
  }

  @Test
  fun aModalOfTwoScreensIsAnnouncedOnceAndItsScreensGetTheCloseButton() {
    // The modal gets its own container, "transfer", presented from tab0 with two screens; the last
    // screen listed ends up on top.
    call(navigation::present, map("screenId" to "transfer", "containerId" to "tab0", "screens" to listOf(screen("amount", "transfer"), screen("review", "transfer"))))
    idle()
    // Only one onContainerDidPresent is emitted for the whole modal, not one per screen.
    assertEquals(listOf("transfer"), JavaScript.events("onContainerDidPresent").map { it.getString("containerId") })
    assertEquals("review", top.screenId)
    // Above another modal screen, the top screen shows a navigation icon and a single menu item.
    // After the pop, the modal's first screen loses the icon but keeps that item.
    assertNotNull(toolbar.navigationIcon)
    assertEquals(1, toolbar.menu.size())
    call(navigation::pop, map("containerId" to "transfer"))
    assertEquals("amount", top.screenId)
    assertNull(toolbar.navigationIcon)
    assertEquals(1, toolbar.menu.size())
  }

  @Test
  fun modalsPresentWithTheirOwnStackAndDismiss() {
    val presented = call(navigation::present, map("screenId" to "modal", "containerId" to "tab0", "screens" to listOf(screen("sheet", "modal"))))
    idle()
    assertEquals("modal", presented.map.getString("containerId"))
    assertEquals("sheet", top.screenId)
    // The presented modal is the top child of the root's stack view, as a ModalStack.
    assertTrue(root.stackView!!.top() is ModalStack)
    assertEquals("modal", JavaScript.events("onContainerDidPresent").single().getString("containerId"))
    // Presenting the modal hides the tab bar, and dismissing it below shows the tab bar again.
    assertEquals(false, JavaScript.events("onTabBarVisibilityChanged").last().getBoolean("visible"))

    call(navigation::push, map("containerId" to "modal", "screens" to listOf(screen("step2", "modal"))))
    assertEquals("step2", top.screenId)
    call(navigation::dismiss, map("containerId" to "modal"))
    idle()
    assertEquals("tab0-root", top.screenId)
    assertEquals("modal", JavaScript.events("onContainerDidDismiss").single().getString("containerId"))
    assertEquals(true, JavaScript.events("onTabBarVisibilityChanged").last().getBoolean("visible"))

    call(navigation::present, map("screenId" to "m1", "containerId" to "tab0", "screens" to listOf(screen("a", "m1"))))
    // m2 is presented from inside m1, so two modals are stacked.
    call(navigation::present, map("screenId" to "m2", "containerId" to "m1", "screens" to listOf(screen("b", "m2"))))
    idle()
    assertEquals("b", top.screenId)
    // dismissToRoot takes an empty map and removes both modals; afterwards neither container is
    // registered.
    val toRoot = call(navigation::dismissToRoot, map())
    idle()
    assertTrue(toRoot.settled && toRoot.error == null)
    assertEquals("tab0-root", top.screenId)
    assertEquals(false, NavigationModule.registered("m1") || NavigationModule.registered("m2"))
  }

  @Test
  fun popToRootOnATabsStackSettlesTheCall() {
    call(navigation::push, map("containerId" to "tab0", "screens" to listOf(screen("detail", "tab0"))))
    // The pop type is "toRoot" with animation off, and the promise must settle within call's idle.
    val toRoot = call(navigation::pop, map("containerId" to "tab0", "type" to "toRoot", "animated" to false))
    assertTrue(toRoot.settled && toRoot.error == null)
    assertEquals("tab0-root", top.screenId)
  }

  @Test
  fun overlayShowsAboveEveryRootAndBlocksTheBackButton() {
    // The overlay screen lives in a container of its own, and setOverlay resolves with its screen
    // id.
    val set = call(navigation::setOverlay, map("screen" to screen("banner", "overlay")))
    assertEquals("banner", set.map.getString("screenId"))
    assertTrue(root.overlayVisible)
    // A back press while the overlay is shown leaves the activity running.
    app.activity.onBackPressed()
    assertTrue(!app.activity.isFinishing)

    // Replacing the root does not remove the overlay.
    call(navigation::setRoot, JavaScript.stackRoot("root", screen("home", "root")))
    assertTrue(root.overlayVisible)
    // removeOverlay takes only a Promise, so it is wrapped into the (ReadableMap, Promise) shape
    // that call expects. The empty map is ignored.
    call(navigation::removeOverlay.let { remove -> { _: ReadableMap, p: Promise -> remove(p) } }, map())
    idle()
    assertTrue(!root.overlayVisible)
  }
}
