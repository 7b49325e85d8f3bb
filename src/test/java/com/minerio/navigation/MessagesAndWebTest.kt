/*
 * Robolectric tests of the navigation module's toast messages, its Custom Tab web view, `setRoot`
 * calls made with no live activity, and an application-level interceptor. Each test reads
 * `app.activity`, sets a stack root, calls navigation methods through `call`, and checks the
 * promise results, the recorded JavaScript events and the views or intents that were started.
 * Toasts are shown as Snackbars, which the tests find in the view tree by their text.
 * `InterceptingApplication` records every interceptor query in a companion-object list, so the
 * order of calls can be checked after the fact.
 */
package com.minerio.navigation

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.google.android.material.snackbar.Snackbar
import com.minerio.navigation.event.SetGlobalToastVisibilityEvent
import com.minerio.navigation.schema.calls.Present
import com.minerio.navigation.schema.calls.SetRoot
import com.minerio.navigation.util.navigationEventBus
import com.mobilecreditcards.JavaScript
import com.mobilecreditcards.JavaScript.call
import com.mobilecreditcards.JavaScript.idle
import com.mobilecreditcards.JavaScript.map
import com.mobilecreditcards.JavaScript.navigation
import com.mobilecreditcards.JavaScript.screen
import com.mobilecreditcards.JsPromise
import com.mobilecreditcards.LaunchedApp
import com.mobilecreditcards.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MessagesAndWebTest {
  @get:Rule
  val app = LaunchedApp()

  /**
   * Builds a showMessage payload whose text is "Text " plus the id; any extra pairs are merged
   * into the same options map, so "buttonText" adds an action button.
   */
  private fun toast(id: String, vararg options: Pair<String, Any?>) =
    map("type" to "toast", "messageId" to id, "options" to mapOf("messageText" to "Text $id", *options))

  /**
   * Finds the first TextView whose text matches exactly with a depth-first walk from the decor
   * view, then climbs its parents to the enclosing SnackbarLayout; it returns null when no text
   * matches, and `first` throws if the match has no such ancestor.
   */
  private fun snackbarView(text: String): View? {
    fun find(view: View): View? = when {
      view is TextView && view.text == text -> view
      view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
      else -> null
    }
    return find(app.activity.window.decorView)?.let { generateSequence(it) { v -> v.parent as? View }.first { v -> v is Snackbar.SnackbarLayout } }
  }

  @Test
  fun toastsShowDismissAndReportHowTheyWent() {
    // Reads the activity so the rule has launched it before navigation calls need a router.
    app.activity
    call(navigation::setRoot, JavaScript.stackRoot("root", screen("home", "root")))
    // The showMessage promise stays pending while the toast is up and resolves with how it was
    // dismissed; "onToastDidShow" fires as soon as the toast is shown.
    val shown = call(navigation::showMessage, toast("m1", "buttonText" to "Undo"))
    assertEquals("m1", JavaScript.events("onToastDidShow").single().getString("messageId"))
    // Clicking the Snackbar's action button dismisses the toast with the "button" type.
    snackbarView("Undo")!!.findViewById<Button>(com.google.android.material.R.id.snackbar_action)!!.performClick()
    idle()
    assertEquals("button", shown.map.getString("dismissType"))

    val second = call(navigation::showMessage, toast("m2"))
    // A programmatic dismiss resolves both its own promise and the pending show promise; a second
    // dismiss of the same id answers "alreadyDismissed".
    val dismiss = call(navigation::dismissMessage, map("messageId" to "m2"))
    assertEquals("programmatic", dismiss.map.getString("dismissType"))
    assertEquals("programmatic", second.map.getString("dismissType"))
    assertEquals("alreadyDismissed", call(navigation::dismissMessage, map("messageId" to "m2")).map.getString("dismissType"))

    val third = call(navigation::showMessage, toast("m3"))
    // `dismissAllMessages` settles at once and closes the toast that is still open.
    assertTrue(call(navigation::dismissAllMessages, map()).settled)
    assertEquals("programmatic", third.map.getString("dismissType"))
  }

  @Test
  fun aToastShowsAfterAModalOfTwoScreensIsDismissed() {
    app.activity
    call(navigation::setRoot, JavaScript.stackRoot("root", screen("home", "root")))
    // Presents a modal holding two screens and then dismisses it; a toast shown afterwards must
    // still appear exactly once.
    call(navigation::present, map("screenId" to "transfer", "containerId" to "root", "screens" to listOf(screen("amount", "transfer"), screen("review", "transfer"))))
    call(navigation::dismiss, map("containerId" to "transfer"))
    idle()
    call(navigation::showMessage, toast("after"))
    assertEquals("after", JavaScript.events("onToastDidShow").single().getString("messageId"))
  }

  @Test
  fun messagesWaitWhileNavigationIsSuspendedAndHiddenToastsStayHiddenAfterAModal() {
    app.activity
    call(navigation::setRoot, JavaScript.stackRoot("root", screen("home", "root")))
    // While suspended, showMessage calls are held; dismissing a held toast resolves it as
    // "canceled" and it is never shown, while "later" appears once suspension ends.
    NavigationModule.setSuspended(true)
    call(navigation::showMessage, toast("later"))
    val cancelled = call(navigation::showMessage, toast("never"))
    call(navigation::dismissMessage, map("messageId" to "never"))
    assertEquals("canceled", cancelled.map.getString("dismissType"))
    assertTrue(JavaScript.events("onToastDidShow").isEmpty())
    NavigationModule.setSuspended(false)
    idle()
    assertEquals(listOf("later"), JavaScript.events("onToastDidShow").map { it.getString("messageId") })

    // Hiding global toasts over the event bus must survive a modal being presented and dismissed:
    // the Snackbar still exists but must not be both visible and opaque.
    navigationEventBus.post(SetGlobalToastVisibilityEvent(false))
    idle()
    call(navigation::present, map("screenId" to "modal", "containerId" to "root", "screens" to listOf(screen("sheet", "modal"))))
    call(navigation::dismiss, map("containerId" to "modal"))
    idle()
    assertFalse(snackbarView("Text later")!!.visibility == View.VISIBLE && snackbarView("Text later")!!.alpha > 0f)
  }

  @Test
  fun webViewOpensACustomTabAndCapabilitiesAnswer() {
    app.activity
    call(navigation::setRoot, JavaScript.stackRoot("root", screen("home", "root")))
    // Presenting a web view starts a Custom Tab intent aimed at the Chrome package, carrying the
    // accent color as toolbar color, a close icon and an exit-animation bundle.
    val opened = call(navigation::showWebView, map("containerId" to "root", "url" to "https://example.com/terms", "type" to "present"))
    assertTrue(opened.settled && opened.error == null)
    val intent = shadowOf(app.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("https://example.com/terms", intent.dataString)
    assertEquals("com.android.chrome", intent.`package`)
    assertEquals(ContextCompat.getColor(app.activity, R.color.color_accent), intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
    assertNotNull(intent.getParcelableExtra<android.graphics.Bitmap>(CustomTabsIntent.EXTRA_CLOSE_BUTTON_ICON))
    assertNotNull(intent.getBundleExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE"))

    // Registering a bound service for Chrome's CustomTabsService lets `getCapabilities` report a
    // native web view; the answer comes asynchronously, hence the wait.
    shadowOf(app.activity.application).setComponentNameAndServiceForBindService(
      android.content.ComponentName("com.android.chrome", "CustomTabsService"), android.os.Binder()
    )
    val capabilities = JsPromise()
    navigation.getCapabilities(capabilities.promise)
    JavaScript.waitFor { capabilities.settled }
    assertEquals(true, capabilities.map.getBoolean("nativeWebViewAvailable"))
  }

  @Test
  fun setRootWithNoActivityStartsMainActivityAndResolvesWhenItsRouterRegisters() {
    // The navigation module is fetched after `finish()` but before the activity is destroyed, so a
    // `setRoot` call then finds no activity to hold the root.
    app.activity.finish()
    val navigation = JavaScript.navigation
    app.controller.pause().stop().destroy()
    val promise = JsPromise()
    navigation.setRoot(JavaScript.stackRoot("fresh", screen("welcome", "fresh")), promise.promise)
    idle()
    // With no activity, `setRoot` starts `MainActivity` from the application and keeps its promise
    // pending until the new activity's router registers the root.
    val started = shadowOf(app.activity.application).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    assertFalse(promise.settled)

    val activity = app.launch(MainActivity::class.java, started).get()
    assertEquals("fresh", activity.rootView!!.screenId)
    assertEquals("fresh", promise.map.getString("containerId"))

    // The two calls fail in different ways: the present is rejected by the application-level
    // router, which does not handle present, while the push finds no router for "elsewhere".
    val present = JsPromise().also { JavaScript.navigation.present(map("screenId" to "m", "containerId" to "elsewhere", "screens" to listOf(screen("s", "m"))), it.promise) }
    val push = JsPromise().also { JavaScript.navigation.push(map("containerId" to "elsewhere", "screens" to listOf(screen("s", "elsewhere"))), it.promise) }
    idle()
    assertEquals("routerType=ApplicationRouter does not support call=present", present.errorMessage)
    assertEquals("router with containerId=elsewhere not registered", push.errorMessage)
  }

  @Test
  @Config(application = InterceptingApplication::class)
  fun theAppsInterceptorIsAskedFirstAndATakenCallGoesNoFurther() {
    // The interceptor takes `setRoot`, so the root view stays the same and the promise holds the
    // interceptor's own map; it declines `present`, which then runs normally.
    val root = app.activity.rootView
    val taken = call(navigation::setRoot, JavaScript.stackRoot("root", screen("home", "root")))
    assertEquals(root, app.activity.rootView)
    assertEquals("root", (taken.value as ReadableMap).getString("intercepted"))
    val presented = call(navigation::present, map("screenId" to "modal", "containerId" to root!!.screenId, "screens" to listOf(screen("sheet", "modal"))))
    assertEquals(listOf("setRoot root", "present modal"), InterceptingApplication.asked)
    assertEquals("modal", presented.map.getString("containerId"))
  }
}

/** An app that hands navigation an interceptor taking every setRoot and no present. */
class InterceptingApplication : NavigationApplication() {
  /**
   * Answers each call with a boolean: true means the interceptor has handled the call and settled
   * its promise, false lets navigation carry on.
   */
  override val interceptor = object : IInterceptor {
    // Resolves the promise itself before returning true, because the call goes no further.
    override fun setRoot(options: SetRoot, promise: IPromise): Boolean {
      asked.add("setRoot ${options.screenId}")
      promise.resolve(JavaScript.map("intercepted" to options.screenId))
      return true
    }

    // Records the call but leaves the promise alone, since returning false hands both back to
    // navigation.
    override fun present(options: Present, promise: IPromise): Boolean {
      asked.add("present ${options.screenId}")
      return false
    }
  }

  companion object {
    /**
     * Lives in the companion object so that the test can read the order of interceptor queries;
     * entries are only ever appended.
     */
    val asked = mutableListOf<String>()
  }
}
