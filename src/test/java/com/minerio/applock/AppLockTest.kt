/*
 * Robolectric tests that drive the app lock in three ways: calls to AppLockModule, clicks on the
 * lock overlay's views, and results fed to the shadowed biometric prompt. LaunchedApp supplies the
 * running activity and its controller. Time away is simulated by pausing and stopping the
 * activity, advancing the clock with idle(ms), then resuming. The tests check the overlay, the
 * promises, the stored state and the events JavaScript receives.
 */
package com.minerio.applock

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableMap
import com.minerio.core.R
import com.minerio.crypto.CryptoModule
import com.minerio.crypto.EncryptedStoragePostApi23
import com.minerio.crypto.EncryptedStoragePreApi23
import com.minerio.crypto.EncryptorStore
import com.minerio.device.AndroidAppStateModule
import com.mobilecreditcards.JavaScript
import com.mobilecreditcards.JavaScript.idle
import com.mobilecreditcards.JavaScript.map
import com.mobilecreditcards.JavaScript.screen
import com.mobilecreditcards.JavaScript.waitFor
import com.mobilecreditcards.JsPromise
import com.mobilecreditcards.LaunchedApp
import com.mobilecreditcards.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
  @get:Rule
  val app = LaunchedApp()

  /**
   * The activity is read first, though the let block ignores it. The module is then looked up on
   * the JavaScript context, and the !! makes a missing module fail the test at once.
   */
  private val appLock get() = app.activity.let { JavaScript.context.getNativeModule(AppLockModule::class.java)!! }
  private fun view(id: Int) = app.activity.findViewById<View>(id)!!
  /**
   * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
   */
  private val overlayShown get() = view(R.id.appLockRootView).visibility == View.VISIBLE

  /**
   * These are the two lock types, in the map shape AppLockModule takes. The tests unlock with the
   * pin 1234.
   */
  private val pin = mapOf("type" to "PIN_CODE", "context" to mapOf("pinCode" to "1234"))
  private val biometric = mapOf("type" to "BIOMETRIC", "context" to mapOf("name" to "face"))

  private fun allowBiometrics() {
    val application = RuntimeEnvironment.getApplication()
    shadowOf(application).grantPermissions(Manifest.permission.USE_BIOMETRIC)
    Shadow.extract<ShadowBiometricManager>(application.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
  }

  private fun enrollAndRestart(vararg types: Map<String, Any>) {
    // Only calls updateAppLockState with the given types, in the given order, and drops the
    // promise. Nothing is restarted here.
    JsPromise().also { appLock.updateAppLockState(map("appLockTypes" to types.toList()), it.promise) }
  }

  /** The user leaves the app for longer than the lock allows and comes back. */
  private fun backgroundFor(ms: Long) {
    app.controller.pause().stop()
    // The length of this pause is what the lock measures. The tests use 5000 ms to stay unlocked
    // and 11000 ms to lock.
    idle(ms)
    app.controller.start().resume()
    idle()
  }

  private fun enterPin(code: String) {
    // Finds each digit's button through the R.id field "button<digit>", so '1' clicks
    // R.id.button1. The 2000 ms idle afterwards lets a wrong pin's delayed reset finish.
    code.forEach { view(R.id::class.java.getField("button$it").getInt(null)).performClick() }
    idle(2000)
  }

  @Test
  fun enrollmentAndThePinAreStoredEncryptedAndReadBack() {
    allowBiometrics()
    // Biometric enrollment resolves only after the shadow prompt succeeds. waitFor polls until the
    // promise is settled, and it must resolve true.
    val enroll = JsPromise().also { appLock.enroll(map("type" to "BIOMETRIC", "context" to mapOf("name" to "face")), it.promise) }
    idle()
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    waitFor { enroll.settled }
    assertEquals(true, enroll.value)

    enrollAndRestart(biometric, pin)
    val state = JsPromise().also { appLock.getAppLockState(it.promise) }.map
    assertEquals(true, state.getBoolean("isEnabled"))
    // The pin is at index 1 because the types were stored in the order given: biometric, then pin.
    assertEquals("1234", state.getArray("appLockTypes")!!.getMap(1)!!.getMap("context")!!.getString("pinCode"))
    // The stored blob is read as ISO-8859-1, so each byte becomes one character. The plain pin
    // text must not appear among them.
    assertFalse(String(EncryptorStore().get(AppLock.PREFS_KEY_APP_LOCK_STATE, "data_blob")!!, Charsets.ISO_8859_1).contains("1234"))
    // Two separate storage instances must fetch equal values, so decryption gives the same result
    // each time.
    assertEquals(
      EncryptedStoragePostApi23().fetch(AppLock.PREFS_KEY_APP_LOCK_STATE),
      EncryptedStoragePostApi23().fetch(AppLock.PREFS_KEY_APP_LOCK_STATE),
    )
  }

  @Test
  fun theAppLocksAfterTenSecondsAwayAndTheRightPinUnlocks() {
    enrollAndRestart(pin)
    // Five seconds away is under the limit, so the overlay stays hidden, and the last two app
    // state events are inactive, then active.
    backgroundFor(5_000)
    assertFalse(overlayShown)
    assertEquals(listOf("inactive", "active"), JavaScript.context.emittedEvents.filter { it.name == "nwAppStateDidChange" }.map { it.data }.takeLast(2))

    backgroundFor(11_000)
    assertTrue(overlayShown)
    assertEquals(View.VISIBLE, view(R.id.pinContainer).visibility)
    val push = JsPromise().also { JavaScript.navigation.setRoot(JavaScript.stackRoot("root", screen("home", "root")), it.promise) }
    idle()
    assertFalse(push.settled)
    // While the overlay is up, the app state still reads active.
    JavaScript.context.getNativeModule(AndroidAppStateModule::class.java)!!.getCurrentAppState(
      Callback { assertEquals("active", (it[0] as ReadableMap).getString("app_state")) }, Callback { }
    )
    val unlock = JsPromise().also { appLock.unlock(map("appLockTypes" to listOf(pin)), it.promise) }

    enterPin("9999")
    val text = view(R.id.pinEdit) as TextView
    assertTrue(overlayShown)
    enterPin("12")
    // After two digits, the single colored span must end at index 2, so it covers only the digits
    // entered.
    assertEquals(2, (text.text as Spanned).getSpans(0, 4, ForegroundColorSpan::class.java).let { it.single().let { span -> (text.text as Spanned).getSpanEnd(span) } })
    enterPin("34")
    assertFalse(overlayShown)
    assertEquals(true, unlock.value)
    assertTrue(push.settled)
    // Exactly Viewed, then Succeeded, so the wrong pin entered first added no challenge event.
    assertEquals(listOf("Viewed", "Succeeded"), JavaScript.events("onAppLockChallengeAction").map { it.getString("event") })
  }

  @Test
  fun backingOutAndOpeningAgainLeavesJavaScriptActive() {
    // Backing out, destroying and relaunching MainActivity must end with active as the last app
    // state sent to JavaScript.
    app.activity.onBackPressed()
    app.controller.pause().stop().destroy()
    app.launch(MainActivity::class.java)
    idle()
    assertEquals("active", JavaScript.context.emittedEvents.last { it.name == "nwAppStateDidChange" }.data)
  }

  @Test
  fun aWrongPinShowsRedAndClearsWhileTheAppStaysLocked() {
    enrollAndRestart(pin)
    backgroundFor(11_000)
    "9999".forEach { view(R.id::class.java.getField("button$it").getInt(null)).performClick() }
    val text = view(R.id.pinEdit) as TextView
    val red = app.activity.getColor(R.color.app_lock_pin_red)
    // Right after four wrong digits, one red span covers the entry. After 2000 ms the entry is
    // cleared back to its empty text while the overlay stays up.
    assertEquals(red, (text.text as Spanned).getSpans(0, 4, ForegroundColorSpan::class.java).single().foregroundColor)
    idle(2000)
    assertTrue(overlayShown)
    assertEquals("\u25cb\u25cb\u25cb\u25cb", text.text.toString())
  }

  @Test
  fun biometricUnlockLockoutAndPermanentLockout() {
    allowBiometrics()
    enrollAndRestart(biometric, pin)
    backgroundFor(11_000)
    assertTrue(overlayShown)
    // Cancelling the prompt shows the auth type selection. Choosing biometrics again and
    // succeeding removes the overlay.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel")
    waitFor { view(R.id.selectAuthTypeContainer).visibility == View.VISIBLE }
    assertEquals(View.VISIBLE, view(R.id.selectAuthTypeContainer).visibility)
    view(R.id.biometricButton).performClick()
    idle()
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    waitFor { !overlayShown }
    assertFalse(overlayShown)

    backgroundFor(11_000)
    // A temporary lockout shows the dialog tagged AppLockLockedOutDialog and keeps the overlay up.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "lockout")
    val lockedOut = { app.activity.supportFragmentManager.findFragmentByTag("AppLockLockedOutDialog") is DialogFragment }
    waitFor(lockedOut)
    assertTrue(lockedOut())
    assertTrue(overlayShown)

    view(R.id.pinButton).performClick()
    // Going to the pin screen and back returns to the selection. A permanent lockout during an
    // unlock call from JavaScript then rejects with the code permanentLockout.
    view(R.id.buttonBack).performClick()
    val unlock = JsPromise().also { appLock.unlock(map("appLockTypes" to listOf(biometric, pin)), it.promise) }
    view(R.id.biometricButton).performClick()
    idle()
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "permanent")
    waitFor { unlock.settled }
    assertEquals("permanentLockout", unlock.error!!.getString("code"))
  }

  @Test
  fun logoutFromTheLockScreenClearsTheStateUntilAcknowledged() {
    enrollAndRestart(pin)
    backgroundFor(11_000)
    // Back, then logout: the test expects the lock to be disabled and a pending logout to be
    // reported until acknowledgePendingLogout clears it. The events show one challenge viewed,
    // cancelled, then viewed again.
    view(R.id.buttonBack).performClick()
    view(R.id.logoutButton).performClick()
    idle()
    assertEquals(false, JsPromise().also { appLock.getAppLockState(it.promise) }.map.getBoolean("isEnabled"))
    assertEquals(true, JsPromise().also { appLock.isPendingLogout(it.promise) }.value)
    appLock.acknowledgePendingLogout(JsPromise().promise)
    assertEquals(false, JsPromise().also { appLock.isPendingLogout(it.promise) }.value)
    assertEquals(listOf("Viewed", "Canceled", "Viewed"), JavaScript.events("onAppLockChallengeAction").map { it.getString("event") })
  }

  @Test
  fun biometricSupportAndFaceRecognitionFollowTheDevice() {
    // Each call makes a fresh promise, so every check reads the device state as it is at that
    // moment.
    fun supported() = JsPromise().also { appLock.isBiometricVerificationSupported(it.promise) }.value
    fun permitted() = JsPromise().also { appLock.hasBiometricVerificationPermission(it.promise) }.value
    assertEquals(listOf(false, false), listOf(supported(), permitted()))
    allowBiometrics()
    assertEquals(listOf(true, true), listOf(supported(), permitted()))
    // With biometrics allowed but no fingerprint hardware, facial recognition is reported. Once
    // fingerprint hardware with one enrolled fingerprint exists, it reads false.
    assertEquals(true, appLock.constants["deviceSupportsFacialRecognition"])

    val application = RuntimeEnvironment.getApplication()
    shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
    Shadow.extract<ShadowFingerprintManager>(application.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
    assertEquals(false, appLock.constants["deviceSupportsFacialRecognition"])
  }

  @Test
  fun cryptoModuleStoresFetchesAndErases() {
    val crypto = app.activity.let { JavaScript.context.getNativeModule(CryptoModule::class.java)!! }
    crypto.store("token", map("access" to "secret", "ttl" to 60.0), JsPromise().promise)
    crypto.store("other", map("a" to true), JsPromise().promise)
    val fetched = JsPromise().also { crypto.fetch("token", it.promise) }.map
    // The stored map comes back with the same values, and the number 60.0 stays a double.
    assertEquals(mapOf("access" to "secret", "ttl" to 60.0), fetched.toHashMap())
    crypto.erase("token", JsPromise().promise)
    // A missing key still settles, with a null value rather than an error. Erasing one key leaves
    // the others, and eraseAll removes all of them.
    assertTrue(JsPromise().also { crypto.fetch("token", it.promise) }.let { it.settled && it.value == null })
    assertNotNull(JsPromise().also { crypto.fetch("other", it.promise) }.value)
    crypto.eraseAll(JsPromise().promise)
    assertNull(JsPromise().also { crypto.fetch("other", it.promise) }.value)

    // Older devices keep a blob beside the wrapped key; erasing the alias takes both.
    EncryptorStore().put("token", "data_blob", byteArrayOf(1, 2, 3))
    EncryptedStoragePreApi23().erase("token")
    assertNull(EncryptedStoragePreApi23().fetch("token"))
  }

  @Test
  fun askingForTheAppLockWithoutAContextKeepsTheBridgeContext() {
    val bridge = app.activity.let { JavaScript.context }
    // AppLock.instance() called with no context must return the instance that holds the same
    // bridge context the modules use.
    assertSame(bridge, AppLock.instance().reactContext)
  }
}
