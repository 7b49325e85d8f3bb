/*
 * Exposes Google sign-in to React Native as a native module that reports the cached account,
 * launches the interactive sign-in screen, signs out and converts accounts into maps for JS.
 * signIn checks Play services first, then startSignIn registers a listener that holds the promise
 * and starts the sign-in intent on the UI thread. When a result with RC_SIGN_IN comes back, that
 * listener removes itself and settles the promise from the returned task. Sign-in and sign-out
 * share one lazily built client, and every account returned to JS passes through createAccountMap.
 */
package com.minerio.signin

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.minerio.core.reactnative.NwBaseReactModule

/**
 * Wrapper module for calling GoogleSignIn code
 */
@ReactModule(name = "NWGoogleSignIn")
internal class GoogleSignInModule(
  private val reactContext: ReactApplicationContext,
  private val webClientId: String,
) : NwBaseReactModule(reactContext) {

  /**
   * Built once on first use and then shared by signIn and signOut; requestIdToken with webClientId
   * is what lets createAccountMap fill identityToken.
   */
  private val apiClient: GoogleSignInClient by lazy {
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestEmail()
      .requestIdToken(webClientId)
      .build()
    GoogleSignIn.getClient(reactContext, gso)
  }

  override fun getName(): String = MODULE_NAME

  /**
   * Styling values for the sign-in button, read by JS as constants; all of them come from the
   * companion object.
   */
  override fun getConstants(): Map<String, Any> {
    return mutableMapOf(
      "BUTTON_HEIGHT" to BUTTON_HEIGHT,
      "BUTTON_PADDING" to BUTTON_PADDING,
      "BUTTON_BG_COLOR" to BUTTON_BACKGROUND_COLOR,
      "BUTTON_CORNER_RADIUS" to BUTTON_CORNER_RADIUS,
      "BUTTON" to BUTTON_NAME,
    )
  }

  @ReactMethod
  fun isSignedIn(promise: Promise) {
    // Only checks the account stored on the device, so no UI is shown and the promise always
    // resolves to a boolean.
    promise.resolve(GoogleSignIn.getLastSignedInAccount(reactContext) != null)
  }

  @ReactMethod
  fun signInSilently(promise: Promise) {
    // Silent sign-in here means reusing the stored account; with none, it rejects using the module
    // name as the code.
    val account = GoogleSignIn.getLastSignedInAccount(reactContext)
    if (account != null) {
      promise.resolve(account.createAccountMap())
    } else {
      promise.reject(MODULE_NAME, "the user has not yet signed in with Google")
    }
  }

  @ReactMethod
  fun signIn(promise: Promise) {
    // An activity is needed both to show the Play services dialog and to launch the sign-in intent
    // and receive its result.
    val activity = currentActivity
    if (activity == null) {
      promise.reject(MODULE_NAME, "activity is null")
      return
    }

    val googleAPI = GoogleApiAvailability.getInstance()

    val status = googleAPI.isGooglePlayServicesAvailable(activity)
    if (status == ConnectionResult.SUCCESS) {
      startSignIn(activity, promise)
    } else {
      // The promise is rejected even when a resolution dialog is shown, so JS has to call signIn
      // again after the user fixes Play services.
      if (googleAPI.isUserResolvableError(status)) {
        googleAPI.getErrorDialog(activity, status, 2404).show()
      }
      promise.reject(PLAY_SERVICES_NOT_AVAILABLE, "Play services not available")
    }
  }

  @ReactMethod
  fun signOut(promise: Promise) {
    // With no stored account it resolves true without calling the client, so calling signOut twice
    // still succeeds.
    if (GoogleSignIn.getLastSignedInAccount(reactContext) == null) {
      promise.resolve(true)
      return
    }

    apiClient.signOut().addOnCompleteListener {
      if (it.isSuccessful) {
        promise.resolve(true)
      } else {
        // The status code becomes the rejection code as a string, and its readable name becomes
        // the message.
        val exceptionCode = it.getExceptionCode()
        promise.reject(
          exceptionCode.toString(),
          GoogleSignInStatusCodes.getStatusCodeString(exceptionCode),
        )
      }
    }
  }

  private fun startSignIn(activity: Activity, promise: Promise) {
    // The listener is added before the activity starts, so the result cannot arrive unobserved;
    // the promise stays pending until then.
    reactContext.addActivityEventListener(
      SignInActivityEventListener(promise, reactContext),
    )

    UiThreadUtil.runOnUiThread {
      val signInIntent = apiClient.signInIntent
      activity.startActivityForResult(signInIntent, RC_SIGN_IN)
    }
  }

  /**
   * Failures that are not ApiException, including a missing exception, are reported as
   * INTERNAL_ERROR.
   */
  private fun Task<Void>.getExceptionCode(): Int = when (val exception = exception) {
    is ApiException -> exception.statusCode
    else -> CommonStatusCodes.INTERNAL_ERROR
  }

  /**
   * A new instance is made for each signIn call and owns that call's promise.
   */
  private class SignInActivityEventListener(
    private val promise: Promise,
    private val reactContext: ReactApplicationContext,
  ) : BaseActivityEventListener() {

    override fun onActivityResult(
      activity: Activity?,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      // Results of other activities are not the sign-in's.
      if (requestCode != RC_SIGN_IN) return
      // Removing itself makes the listener one-shot, so a later sign-in result cannot settle this
      // promise a second time.
      reactContext.removeActivityEventListener(this)
      val task = GoogleSignIn.getSignedInAccountFromIntent(data)
      handleSignInResult(task)
    }

    /**
     * Handles the result from the Google SignIn Activity
     */
    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
      try {
        // getResult throws ApiException on a failed or cancelled sign-in, and the catch below
        // turns its status code into the rejection code.
        val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
        // A successful task carrying no account is reported as SIGN_IN_FAILED.
        if (account == null) {
          promise.reject(
            GoogleSignInStatusCodes.SIGN_IN_FAILED.toString(),
            GoogleSignInStatusCodes.getStatusCodeString(GoogleSignInStatusCodes.SIGN_IN_FAILED),
          )
          return
        }
        promise.resolve(account.createAccountMap())
      } catch (e: ApiException) {
        promise.reject(
          e.statusCode.toString(),
          GoogleSignInStatusCodes.getStatusCodeString(e.statusCode),
        )
      }
    }
  }

  companion object {
    private const val MODULE_NAME = "NWGoogleSignIn"

    private const val BUTTON_NAME = "NWGoogleButton"
    private const val BUTTON_HEIGHT = 48
    private const val BUTTON_PADDING = 4
    private const val BUTTON_BACKGROUND_COLOR = "#4285F4"
    private const val BUTTON_CORNER_RADIUS = 3

    /**
     * Passed to startActivityForResult and compared in onActivityResult to pick out the sign-in
     * result.
     */
    private const val RC_SIGN_IN = 9001
    private const val PLAY_SERVICES_NOT_AVAILABLE = "PLAY_SERVICES_NOT_AVAILABLE"
  }
}

/**
 * These keys are what JS receives for an account; any account field that is null is passed on as
 * null.
 */
internal fun GoogleSignInAccount.createAccountMap(): WritableMap {
  return Arguments.createMap().apply {
    putString("id", id)
    putString("email", email)
    putString("fullName", displayName)
    putString("serverAuthCode", serverAuthCode)
    putString("identityToken", idToken)
    val scopesArray = Arguments.createArray()
    // Only scopes that start with http are passed on
    grantedScopes.forEach { "$it".takeIf { s -> s.startsWith("http") }?.let { s -> scopesArray.pushString(s) } }
    putArray("authorizedScopes", scopesArray)
  }
}
