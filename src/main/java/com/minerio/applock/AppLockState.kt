/*
 * Wraps the options Bundle that JS supplied and works out every answer from it. "appLockTypes"
 * holds bundles, each with a "type" string and a "context" bundle, and lookups by type read that
 * list. isEnrolled is computed once at construction, while the other properties read the bundle
 * again on each access.
 */
package com.minerio.applock

import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.google.gson.Gson
import com.minerio.core.serialization.GsonFactory

/**
 * The user's App Lock state, such as which locking mechanisms they have enrolled.
 */
class AppLockState(context: Context, private val options: Bundle) {

    companion object {
        val gson: Gson = GsonFactory.newInstance()
    }

    private val appContext = context.applicationContext

    /**
     * A missing "displayMode" key is passed to AppLockDisplayMode.from as the default "".
     */
    private val displayMode: AppLockDisplayMode
        get() = AppLockDisplayMode.from(options.getString("displayMode", ""))
    val isEnrolled = appLockTypes.isNotEmpty()

    val isEnrolling get() = displayMode == AppLockDisplayMode.Enroll

    private fun isAuthTypeEnabled(type: String): Boolean {
        // An entry whose type matches but has no "context" bundle still counts as not enabled.
        return findAuthTypeContext(type) != null
    }

    private fun isBiometricLockEnrolled(): Boolean {
        return isAuthTypeEnabled("BIOMETRIC")
    }

    /**
     * Returns true if the biometric lock is enrolled or an enrolment is in progress.
     */
    val isBiometricLockEnrolledOrEnrolling: Boolean
        get() {
            // Lets biometric handling apply during enrolment, before a BIOMETRIC entry exists.
            return this.isBiometricLockEnrolled() || this.isEnrolling
        }

    val isPinCodeLockEnrolled: Boolean
        get() {
            return isAuthTypeEnabled("PIN_CODE")
        }

    /**
     * Checks if the user is biometrically enrolled but biometric verification is not permitted.
     */
    fun isBiometricLockEnrolledWithRevokedPermission(): Boolean {
        // Stored enrolment is checked against a live device check made with the application
        // context.
        return isBiometricLockEnrolled() && !isBiometricVerificationSupported(appContext)
    }

    fun toHashMap(): HashMap<String, Any> {
        // Returns the raw options, not derived flags such as isEnrolled.
        return Arguments.fromBundle(options).toHashMap()
    }

    override fun toString(): String {
        // Only derived flags and the display mode go in, so the PIN code never appears in the
        // JSON.
        val data = mapOf(
            "isEnrolled" to isEnrolled,
            "isPinCodeLockEnrolled" to isPinCodeLockEnrolled,
            "isBiometricLockEnrolled" to isBiometricLockEnrolled(),
            "displayMode" to displayMode.toString()
        )

        return gson.toJson(data)
    }

    private val appLockTypes: List<Bundle>
        get() {
            // A missing key and a null list both give an empty list.
            return if (!options.containsKey("appLockTypes")) {
                listOf()
            } else {
                val authTypes = options.getParcelableArrayList<Bundle>("appLockTypes") ?: arrayListOf()
                return authTypes.toList()
            }
        }

    private fun findAuthTypeContext(type: String): Bundle? {
        // When several entries share a type, the first one wins.
        val selectedType = appLockTypes.firstOrNull {
            it.getString("type", "") == type
        }

        return selectedType?.getBundle("context")
    }

    val pinCode: String
        get() = findAuthTypeContext("PIN_CODE")?.getString("pinCode") ?: ""
}
