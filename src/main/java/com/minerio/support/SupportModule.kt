/*
 * Exposes help-desk SDK actions to JS: setting an anonymous user identity and opening the request
 * list or help center screens. Screens are launched from the navigation application's current
 * activity. Each screen method rejects when no activity is available, and otherwise resolves true
 * as soon as the screen is launched, not when it closes.
 */
package com.minerio.support

import android.app.Activity

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.minerio.navigation.NavigationApplication
import com.zendesk.logger.Logger

import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.guide.ViewArticleActivity
import zendesk.support.requestlist.RequestListActivity

@ReactModule(name = "NWSupport")
internal class SupportModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Gets the current Activity to present UI from
   */
  private fun getActivityContext(): Activity? {
    // Uses the app-wide navigation singleton rather than the React context to find the activity.
    return NavigationApplication.instance.currentActivity
  }

  override fun getName(): String = "NWSupport"

  @ReactMethod
  fun setIdentity(name: String, email: String, promise: Promise) {
    val params = listOf(name, email)
    Logger.d("Zendesk", "setIdentity(name: %s, email: %s)", name, email)

    // The parameters are non-null Kotlin strings, so only emptiness is checked; name "A" with
    // email "" is rejected.
    val argsHaveContents = params.map { it.isNotEmpty() }
    if (argsHaveContents.any { !it }) {
      promise.reject(getName(), "all parameters are required to not be null or empty")
    } else {
      Zendesk.INSTANCE.setIdentity(
        AnonymousIdentity.Builder()
          .withNameIdentifier(name)
          .withEmailIdentifier(email)
          .build(),
      )
      // Resolves once the identity has been handed to the SDK.
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun openMessageCenter(promise: Promise) {
    Logger.d("Zendesk", "openMessageCenter()")
    val activityContext = getActivityContext()
    if (activityContext == null) {
      // Unlike setIdentity, this rejects with an exception and no error code string.
      promise.reject(Exception("Activity context not available"))
    } else {
      RequestListActivity.builder().show(activityContext)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun openHelpCenter(promise: Promise) {
    Logger.d("Zendesk", "openHelpCenter()")
    val activityContext = getActivityContext()
    if (activityContext == null) {
      promise.reject(Exception("Activity context not available"))
    } else {
      // This config is applied to articles opened from the help center, hiding their contact-us
      // button to match the help center settings below.
      val configuration = ViewArticleActivity.builder()
        .withContactUsButtonVisible(false)
        .config()
      HelpCenterActivity.builder()
        .withContactUsButtonVisible(false)
        .withShowConversationsMenuButton(false)
        .show(activityContext, configuration)
      promise.resolve(true)
    }
  }
}
