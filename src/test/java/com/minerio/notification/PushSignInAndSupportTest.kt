/*
 * Exercises the native modules for push notifications, user identification, Google sign-in, in-app
 * engagement and support. Each module is taken from the launched app's React context and called
 * directly with JsPromise objects. Robolectric shadows set the device state: the Play Services
 * package, whether notifications are enabled, accounts, and activity results. Some calls settle
 * during the call and are read at once. Others finish on another thread or over the network, so
 * the test polls with waitFor. The identification test opens a local server on the port of a URL
 * given as a system property.
 */
package com.minerio.notification

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import com.apptentive.android.sdk.Apptentive
import com.blueshift.Blueshift
import com.blueshift.BlueshiftAppPreferences
import com.blueshift.model.UserInfo
import com.google.android.gms.common.GoogleApiAvailability
import com.minerio.core.reactnative.CoreModule
import com.minerio.engagement.ApptentiveModule
import com.minerio.engagement.ApptentiveProxyActivity
import com.minerio.signin.GoogleSignInModule
import com.minerio.support.SupportModule
import com.mobilecreditcards.BuildConfig
import com.mobilecreditcards.JavaScript
import com.mobilecreditcards.JavaScript.idle
import com.mobilecreditcards.JavaScript.waitFor
import com.mobilecreditcards.JavaScript.map
import com.mobilecreditcards.JsPromise
import com.mobilecreditcards.LaunchedApp
import eventsignature.EventSignatureServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.requestlist.RequestListActivity
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class PushSignInAndSupportTest {
  @get:Rule
  val app = LaunchedApp()

  /**
   * The application Robolectric runs, used for system services and the SDK singletons.
   */
  private val application get() = RuntimeEnvironment.getApplication()
  /**
   * Reading app.activity first launches the app so the React context exists. The non-null
   * assertion fails the test if the module is not registered.
   */
  private inline fun <reified T : com.facebook.react.bridge.NativeModule> module() = app.activity.let { JavaScript.context.getNativeModule(T::class.java)!! }

  /**
   * Adds a package with the Play Services package name to the shadow package manager. Tests call
   * this midway to compare behaviour without and with it.
   */
  private fun installPlayServices() =
    shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE })

  /**
   * Sets what the shadow NotificationManager reports as enabled, which getOSPushNotificationState
   * then reads.
   */
  private fun setNotificationsEnabled(enabled: Boolean) =
    shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(enabled)

  @Test
  fun notificationStateTokenAndStatusChanges() {
    val notifications = module<NotificationModule>()
    // The promise settles during the call, so its value is read at once.
    assertEquals("authorized", JsPromise().also { notifications.getOSPushNotificationState(it.promise) }.value)
    assertEquals(true, JsPromise().also { notifications.askForPushNotificationPermissions(map("alert" to true), it.promise) }.map.getBoolean("alert"))
    notifications.setBadgeNumber(3)
    notifications.resetBadge()

    // getDeviceToken runs off the main thread here, and waitFor keeps the main looper running
    // until the promise settles. Without Play Services it rejects with null_device_token.
    val missing = JsPromise().also { Thread { notifications.getDeviceToken(it.promise) }.start() }
    waitFor { missing.settled }
    assertEquals("null_device_token", missing.error!!.getString("code"))
    installPlayServices()
    val token = JsPromise().also { notifications.getDeviceToken(it.promise) }
    // Once the package is installed, the call has resolved with a non-empty token string by the
    // time it returns.
    assertTrue((token.value as String).isNotEmpty())

    setNotificationsEnabled(false)
    assertEquals("denied", JsPromise().also { notifications.getOSPushNotificationState(it.promise) }.value)
    // After notifications are disabled, the activity is paused and stopped, a second passes, and
    // it is started and resumed. This produces exactly one status-change event, reporting enabled
    // false.
    app.controller.pause().stop()
    idle(1000)
    app.controller.start().resume()
    idle()
    assertEquals(false, JavaScript.events("PUSH_NOTIFICATIONS_STATUS_CHANGED").single().getBoolean("enabled"))
  }

  @Test
  fun aUserWithAnEmailIsIdentifiedToBlueshiftAndABlankEmailDisablesPush() {
    // The server binds the port of the eventSignatureUrl system property for the duration of use
    // and is closed afterwards.
    EventSignatureServer(URI(System.getProperty("eventSignatureUrl")).port).use { server ->
      val core = module<CoreModule>()
      core.setUserInfo("42", "device", "ann@example.com")
      val blueshift = Blueshift.getInstance(application)
      assertEquals(BuildConfig.BLUESHIFT_API_KEY, blueshift.configuration.apiKey)
      // Identification happens asynchronously, so waitFor polls until the SDK holds a customer id.
      waitFor { blueshift.identifiedCustomerId != null }
      val customerId = blueshift.identifiedCustomerId!!
      val extras = blueshift.identifyExtras!!
      // The server checks the verification key and event signature carried in the identify extras
      // against this customer id.
      assertTrue(server.verify(customerId, extras["verification_key"] as String, extras["event_signature"] as String))
      assertEquals("ann@example.com", UserInfo.getInstance(application).email)
      assertTrue(BlueshiftAppPreferences.getInstance(application).enablePush)

      // A whitespace-only email turns push off in the SDK's preferences once the main looper has
      // run.
      core.setUserInfo("42", "device", " ")
      idle()
      assertFalse(BlueshiftAppPreferences.getInstance(application).enablePush)
    }
  }

  @Test
  fun googleSignInGoesThroughTheAccountPickerAndAnswersFromTheSignedInState() {
    val signIn = module<GoogleSignInModule>()
    // Without Play Services, signIn rejects with PLAY_SERVICES_NOT_AVAILABLE and shows a dialog.
    val noServices = JsPromise().also { signIn.signIn(it.promise) }
    assertEquals("PLAY_SERVICES_NOT_AVAILABLE", noServices.error!!.getString("code"))
    assertTrue(ShadowDialog.getLatestDialog().isShowing)

    installPlayServices()
    assertEquals(false, JsPromise().also { signIn.isSignedIn(it.promise) }.value)
    // Starts sign-in, then takes the activity it started for a result, runs that activity and
    // returns its result to the app activity.
    fun pickAccount(): JsPromise {
      val promise = JsPromise().also { signIn.signIn(it.promise) }
      idle()
      val started = shadowOf(app.activity).nextStartedActivityForResult
      val other = Intent("com.example.OTHER")
      app.activity.startActivityForResult(other, 1234)
      shadowOf(app.activity).receiveResult(other, Activity.RESULT_OK, Intent())
      // A result for an unrelated request code, 1234, is delivered first. The promise must stay
      // unsettled, so only the result for sign-in's own request settles it.
      assertFalse(promise.settled)
      // The component named in the started intent is launched as a real activity so that it
      // produces a result code and intent.
      val picker = app.launch(Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java), started.intent)
      shadowOf(app.activity).receiveResult(started.intent, shadowOf(picker.get()).resultCode, shadowOf(picker.get()).resultIntent)
      return promise
    }
    // With no account on the device, the picker's result makes the promise reject with this code.
    assertEquals("12501", pickAccount().error!!.getString("code"))

    // A Google-type account added to the shadow AccountManager is what the picker can then return.
    shadowOf(AccountManager.get(application)).addAccount(Account("ann@example.com", "com.google"))
    val account = pickAccount().map
    assertEquals("ann@example.com", account.getString("email"))
    assertTrue(account.getString("identityToken")!!.isNotEmpty())
    assertEquals(true, JsPromise().also { signIn.isSignedIn(it.promise) }.value)
    // signInSilently returns the same account id without going through the picker.
    assertEquals(account.getString("id"), JsPromise().also { signIn.signInSilently(it.promise) }.map.getString("id"))
    assertEquals(true, JsPromise().also { signIn.signOut(it.promise) }.value)
    assertEquals(false, JsPromise().also { signIn.isSignedIn(it.promise) }.value)
  }

  @Test
  fun apptentiveNeedsTheWholeUserAndOpensTheMessageCenterThroughItsProxy() {
    val apptentive = module<ApptentiveModule>()
    // An empty email makes setUserInfo reject.
    assertTrue(JsPromise().also { apptentive.setUserInfo("Ann", "", "id", "cookie", it.promise) }.error != null)
    assertEquals(true, JsPromise().also { apptentive.setUserInfo("Ann", "ann@example.com", "id-1", "cookie-1", it.promise) }.value)
    assertEquals("ann@example.com", Apptentive.getPersonEmail())
    // engage resolves false here, but the event name is still recorded.
    assertEquals(false, JsPromise().also { apptentive.engage("opened_offers", it.promise) }.value)
    assertEquals("opened_offers", Apptentive.engagedEvents.last())
    assertEquals(true, JsPromise().also { apptentive.canShowMessageCenter(it.promise) }.value)

    // openMessageCenter starts ApptentiveProxyActivity rather than opening the message center
    // directly. The test launches that proxy before reading the result.
    val opened = JsPromise().also { apptentive.openMessageCenter(it.promise) }
    val proxy = shadowOf(app.activity).nextStartedActivity
    assertEquals(ApptentiveProxyActivity::class.java.name, proxy.component!!.className)
    app.launch(ApptentiveProxyActivity::class.java, proxy)
    assertEquals(true, opened.value)
    // The message center's custom data holds the identity id, cookie id, name and email given to
    // setUserInfo.
    assertEquals(mapOf("identityId" to "id-1", "cookieId" to "cookie-1", "name" to "Ann", "email" to "ann@example.com"), Apptentive.messageCenterCustomData)

    // clearUserInfo removes the person's name.
    apptentive.clearUserInfo(JsPromise().promise)
    assertNull(Apptentive.getPersonName())
  }

  @Test
  fun supportOpensItsScreensWithTheIdentitySet() {
    val support = module<SupportModule>()
    // An empty name makes setIdentity reject.
    assertTrue(JsPromise().also { support.setIdentity("", "ann@example.com", it.promise) }.error != null)
    assertEquals(true, JsPromise().also { support.setIdentity("Ann", "ann@example.com", it.promise) }.value)
    // The identity is set as an anonymous identity carrying the email.
    assertEquals("ann@example.com", (Zendesk.INSTANCE.identity as AnonymousIdentity).email)
    support.openMessageCenter(JsPromise().promise)
    assertEquals(RequestListActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component!!.className)
    support.openHelpCenter(JsPromise().promise)
    val help = shadowOf(app.activity).nextStartedActivity
    assertEquals(HelpCenterActivity::class.java.name, help.component!!.className)
    // The default of true means this passes only if the extra is present and false, so the help
    // center opens with its contact button hidden.
    assertFalse(help.getBooleanExtra(HelpCenterActivity.EXTRA_CONTACT_US_BUTTON_VISIBLE, true))
  }
}
