/*
 * Bridges React Native calls to the Apptentive SDK: it engages events, sets or clears the user's
 * name and email, and opens the message center through a proxy activity. Name and email live in
 * the SDK, while identity and cookie ids are held in this module's fields between setUserInfo and
 * openMessageCenter. Each bridged method settles its promise either directly or from an SDK or
 * activity callback.
 */
package com.minerio.engagement

import android.content.Context
import com.apptentive.android.sdk.Apptentive
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.minerio.navigation.NavigationApplication

@ReactModule(name = "NWApptentive")
class ApptentiveModule(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "NWApptentive"

    /**
     * The SDK setters run only when the value differs from what the SDK already holds. The ids are
     * just stored here until openMessageCenter reads them.
     */
    private fun setUserInfo(name: String?, email: String?, identityId: String?, cookieId: String?) {
        if (Apptentive.getPersonName() != name) {
            Apptentive.setPersonName(name)
        }
        if (Apptentive.getPersonEmail() != email) {
            Apptentive.setPersonEmail(email)
        }
        this.savedIdentityId = identityId
        this.savedCookieId = cookieId
    }

    @ReactMethod
    fun engage(eventLabel: String, promise: Promise) {
        // The promise resolves with whatever value the SDK callback passes, whenever the SDK
        // invokes it.
        Apptentive.engage(getEngageContext(), eventLabel) {
            promise.resolve(it)
        }
    }

    @ReactMethod
    fun setUserInfo(
        name: String?,
        email: String?,
        identityId: String?,
        cookieId: String?,
        promise: Promise
    ) {
        // The call is rejected before any state changes if even one of the four arguments is null
        // or empty.
        if (listOf(name, email, identityId, cookieId).any { it.isNullOrEmpty() }) {
            promise.reject(this.name, ALL_PARAMETERS_ARE_REQUIRED)
            return
        }

        try {
            setUserInfo(name, email, identityId, cookieId)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(this.name, e.localizedMessage)
        }
    }

    @ReactMethod
    fun clearUserInfo(
        promise: Promise
    ) {
        // Clearing skips the validation above and passes nulls, so the name, email and both stored
        // ids are all reset.
        setUserInfo(null, null, null, null)
        promise.resolve(true)
    }

    @ReactMethod
    fun canShowMessageCenter(promise: Promise) {
        Apptentive.canShowMessageCenter {
            promise.resolve(it)
        }
    }

    @ReactMethod
    fun openMessageCenter(promise: Promise) {
        // Null values become empty strings in the map, so all four keys are always present.
        val identityId = savedIdentityId
        val cookieId = savedCookieId

        val customData: Map<String, Any> = hashMapOf(
            KEY_IDENTITY_ID to (identityId ?: ""),
            KEY_COOKIE_ID to (cookieId ?: ""),
            KEY_USER_NAME to (Apptentive.getPersonName() ?: ""),
            KEY_USER_EMAIL to (Apptentive.getPersonEmail() ?: "")
        )

        val context = getEngageContext()
        // The proxy activity now owns resolving or rejecting the promise.
        ApptentiveProxyActivity.start(context, customData, promise)
    }

    /**
     * Prefers the foreground activity and falls back to the application.
     * ApptentiveProxyActivity.start rejects the application because it is not an Activity.
     */
    private fun getEngageContext(): Context {
        return NavigationApplication.instance.currentActivity
            ?: NavigationApplication.instance
    }

    /**
     * These are written only by the private setUserInfo and read only by openMessageCenter.
     */
    private var savedIdentityId: String? = null
    private var savedCookieId: String? = null

    companion object {
        private const val ALL_PARAMETERS_ARE_REQUIRED = "all parameters are required to not be null or empty"
        private const val KEY_IDENTITY_ID = "identityId"
        private const val KEY_COOKIE_ID = "cookieId"
        private const val KEY_USER_NAME = "name"
        private const val KEY_USER_EMAIL = "email"
    }
}
