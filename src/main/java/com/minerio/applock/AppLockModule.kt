/*
 * Bridges App Lock to React Native JavaScript, passing every call to the AppLock obtained at
 * construction. It exposes two constants: whether the device has non-fingerprint biometrics, and
 * App Lock's error map. Options from JS are turned into a Bundle, wrapped in AppLockState and
 * saved; reading reverses this and adds an "isEnabled" flag. JS checks the pending-logout flag and
 * clears it with a separate call.
 */
package com.minerio.applock

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.minerio.core.reactnative.NwBaseReactModule
import com.minerio.core.reactnative.putAll
import com.minerio.performance.Logger

/**
 * JS looks the module up by this name, and both the annotation and getName use it, so they always
 * agree.
 */
const val APP_LOCK_MODULE_NAME = "NWAppLock"
private val log = Logger("AppLock/DeviceModule")

@ReactModule(
    name = APP_LOCK_MODULE_NAME,
    hasConstants = true,
    canOverrideExistingModule = false,
    needsEagerInit = false
)
@Suppress("UNUSED_PARAMETER")
class AppLockModule(reactCtx: ReactApplicationContext) : NwBaseReactModule(reactCtx) {
    // Every bridge method below either reads this object or hands it the caller's promise.
    private val appLock = AppLock.instance(reactCtx)

    override fun getConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            "deviceSupportsFacialRecognition" to hasNonFingerprintBiometrics(reactApplicationContext),
            // Map of all errors that can occur with App Lock.
            "authError" to appLock.appLockErrors
        )
    }

    override fun getName() = APP_LOCK_MODULE_NAME

    /**
     * Unlock the app using the given options.
     */
    @ReactMethod
    fun unlock(options: ReadableMap, promise: Promise) {
        log.d("unlock() requested by JS")
        // The promise goes to AppLock unsettled, and AppLock must resolve or reject it.
        appLock.unlock(options, promise)
    }

    @ReactMethod
    fun enroll(options: ReadableMap, promise: Promise) {
        appLock.enroll(options, promise)
    }

    @ReactMethod
    fun isBiometricVerificationSupported(promise: Promise) {
        appLock.isBiometricVerificationSupported(promise)
    }

    @ReactMethod
    fun isPendingLogout(promise: Promise) {
        // Reading does not clear the flag, so it stays true until JS calls
        // acknowledgePendingLogout.
        promise.resolve(appLock.isPendingLogout)
    }

    @ReactMethod
    fun acknowledgePendingLogout(promise: Promise) {
        appLock.isPendingLogout = false
        promise.resolve(true)
    }

    @ReactMethod
    fun hasBiometricVerificationPermission(promise: Promise) {
        appLock.hasBiometricVerificationPermission(promise)
    }

    /**
     * Sets App Lock's options, received from JavaScript, so it can be read by App Lock code during enrolment and
     * unlocking
     */
    @ReactMethod
    fun updateAppLockState(options: ReadableMap, promise: Promise) {
        // A null conversion becomes an empty Bundle, which AppLockState reads as no lock types, so
        // isEnrolled is false.
        val optionsBundle = Arguments.toBundle(options) ?: Bundle()
        appLock.saveState(AppLockState(reactApplicationContext, optionsBundle))
        promise.resolve(null)
    }

    @ReactMethod
    fun getAppLockState(promise: Promise) {
        val appLockState = appLock.loadState()
        val appLockStateMap = appLockState.toHashMap()
        // This is added after the raw options are copied, so it replaces any "isEnabled" key that
        // JS sent.
        appLockStateMap.put("isEnabled", appLockState.isEnrolled)
        val writableMap = WritableNativeMap()
        writableMap.putAll(appLockStateMap)
        promise.resolve(writableMap)
    }

    // Listener registration from JS is accepted and ignored, since nothing here tracks listeners
    // or emits events.
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListener(id: Int) {
    }
}
