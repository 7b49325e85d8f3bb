/*
 * A singleton serves the React Native bridge and coordinates the app lock. It keeps the lock state
 * in encrypted storage and runs an IBiometricLockContext that shows the lock. Calls to enroll,
 * unlock and showBiometricLockIfEnabled add their promises to one shared set. The context
 * listener, a PIN confirmation or a logout then resolves or rejects the whole set at once and
 * empties it. enroll and unlock do their work on the main thread through a Handler. Going to the
 * background records a time, and coming back after more than the timeout posts ShowAppLockUi.
 */
package com.minerio.applock

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.minerio.core.event.IEventConsumer
import com.minerio.core.event.postEvent
import com.minerio.core.reactnative.createWritableMap
import com.minerio.core.reactnative.toBundle
import com.minerio.core.reactnative.toMap
import com.minerio.crypto.IEncryptedStorage
import com.minerio.navigation.NavigationApplication
import com.minerio.performance.Logger

private val log = Logger("AppLock/AppLock")

/**
 * Can show a UI that requires the user to verify their identity
 * with biometrics or a PIN code.
 */
class AppLock(reactContext: ReactApplicationContext) : IEventConsumer {

    /**
     * Emitted when app lock UI completes.
     */
    class AppLockFinishedEvent(val type: AppLockResult) : AppLockEvent

    /**
     * Emitted when app lock UI should be visible.
     */
    class ShowAppLockUi : AppLockEvent

    /**
     * Emitted when app lock UI should be hidden.
     */
    class HideAppLockUi : AppLockEvent

    /**
     * Emitted when isPendingLogout is reset to false.
     */
    class PendingLogoutAcknowledged : AppLockEvent

    companion object {

        /**
         * The foreground check uses a strict greater-than. A background time of 5000 and a
         * foreground time of 16000 give 11000 > 10000 and lock, while exactly 10000 does not.
         */
        private const val APP_LOCK_TIMEOUT_MS = 10_000L

        private var instance: AppLock? = null

        /**
         * Creation and context replacement both happen under the companion's lock. A first call
         * with no context builds one from NavigationApplication.instance.
         */
        fun instance(
            reactContext: ReactApplicationContext? = null,
        ): AppLock {
            return synchronized(this) {
                if (instance == null) {
                    instance = AppLock(reactContext ?: ReactApplicationContext(NavigationApplication.instance))
                }
                // A call with a context replaces the stored one. A call with no argument keeps it.
                instance!!.apply {
                    reactContext?.let { this.reactContext = it }
                }
            }
        }

        /**
         * The whole AppLockState map is stored under this key. Logout overwrites it with an empty
         * map.
         */
        const val PREFS_KEY_APP_LOCK_STATE = "AppLock.state"
        const val KEY_CONTEXT = "context"
        const val KEY_DISPLAY_MODE = "displayMode"
        const val KEY_TYPE = "type"
        const val KEY_APP_LOCK_TYPES = "appLockTypes"
        const val KEY_PINCODE = "pinCode"

        const val AUTH_TYPE_PIN_CODE = "PIN_CODE"
        const val AUTH_TYPE_BIOMETRIC = "BIOMETRIC"

        /**
         * This builds an Enroll payload holding exactly one BIOMETRIC lock type. For example,
         * {context:{a:1}} becomes {displayMode: Enroll, appLockTypes:[{type: BIOMETRIC,
         * context:{a:1}}]}. A missing context becomes an empty map, and a failed Bundle conversion
         * becomes an empty Bundle.
         */
        private fun createEnrollPayload(context: Context, enrollOptions: ReadableMap): AppLockState {
            val payload = WritableNativeMap().apply {
                putString(KEY_DISPLAY_MODE, AppLockDisplayMode.Enroll.rawValue)
                val typesArray = WritableNativeArray()
                typesArray.pushMap(WritableNativeMap().apply {
                    putString(KEY_TYPE, AUTH_TYPE_BIOMETRIC)
                    val parameters = enrollOptions.getMap(KEY_CONTEXT)?.toMap() ?: emptyMap()
                    putMap(KEY_CONTEXT, Arguments.makeNativeMap(parameters))
                })
                putArray(KEY_APP_LOCK_TYPES, typesArray)
            }

            val payloadBundle = Arguments.toBundle(payload) ?: Bundle()
            return AppLockState(context, payloadBundle)
        }
    }

    var reactContext: ReactApplicationContext = reactContext

    // The setter acts only on a change, so setting the same value again logs and posts nothing.
    // logout sets this flag to true and onAppLockDisabled clears it. While it is true, unlock
    // rejects with Logout.
    var isPendingLogout: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                log.d("isPendingLogout: set to '$value'")

                if (!value) {
                    // Send this event anytime isPendingLogout is set to false,
                    // but do not send it for the initial (false) value.
                    postEvent(PendingLogoutAcknowledged())
                }
            }
        }

    // This class only reads this flag, in unlock. When it is false, unlock resolves at once. When
    // it is true, the promises stay pending for the lock context or a PIN entry.
    var isViewLocked = false

    private val encryptedStorage = IEncryptedStorage.create()
    private val logger = Logger("AppLock")
    private val handler = Handler(Looper.getMainLooper())
    // Every resolve or reject settles every promise in this set and then clears it, so callers of
    // enroll, unlock and showBiometricLockIfEnabled all receive the same outcome.
    private val pendingPromises = mutableSetOf<Promise>()
    // 0 means no background time has been recorded. It is set only while enrolled and reset on
    // every foreground.
    private var appBackgroundTime: Long = 0
    private var biometricLockContext: IBiometricLockContext? = null
    private val appLockContextListener: IBiometricLockContext.IListener = object : IBiometricLockContext.IListener {
        override fun onBiometricLockContextFinished(instance: IBiometricLockContext, result: AppLockResult) {
            logger.i("context reported finish event. result=$result")
            // The identity check means a context that was cancelled or replaced cannot post events
            // or clear the current one.
            if (biometricLockContext == instance) {
                logger.d("matching context found, will reset to null!")
                postEvent(AppLockFinishedEvent(result))

                if (result == AppLockResult.UserCancel) {
                    biometricLockContext?.cancel()
                }

                // This must run before the reset below, because isEnrolling() reads the state of
                // biometricLockContext and would be false once that is null.
                if (isEnrolling() && result == AppLockResult.Suspended) {
                    // If we are suspended while enrolling then we deserve to be
                    // treated as if the user canceled the enrollment.
                    rejectAllPromises(AppLockResult.UserCancel)
                }

                biometricLockContext = null
            } else {
                logger.d("stale app lock context called finish handler")
            }
        }

        override fun onBiometricLockContextSuspended(instance: IBiometricLockContext, wasUserInitiated: Boolean) {
            logger.i("context reported suspension")
            // Analytics record a cancel only when the user caused the suspension.
            if (wasUserInitiated) {
                AppLockAnalytics.sendAppLockAnalyticsEvent(
                    AppLockAnalyticEvent.Canceled,
                    getBiometricLockType(reactContext)
                )
            }
        }

        override fun onBiometricUnlockConfirmed(instance: IBiometricLockContext) {
            logger.i("context reported app unlocked successfully")
            resolveAllPromises()
        }

        override fun onBiometricUnlockFailed(instance: IBiometricLockContext, reason: AppLockResult) {
            logger.i("context reported app unlock failed with reason=$reason")
            rejectAllPromises(reason)
        }

        override fun onBiometricUnlockCanceled(instance: IBiometricLockContext, reason: AppLockResult) {
            logger.i("context reported app unlock canceled with reason=$reason. isEnrolling=${isEnrolling()}")
            // LockedOut during an unlock leaves the promises pending, so they can still settle
            // later, for example through PIN entry. Every other reason rejects them, and while
            // enrolling LockedOut also rejects.
            if (reason != AppLockResult.LockedOut || isEnrolling()) {
                rejectAllPromises(reason)
            }
        }
    }

    // A new map is built on each read. "userCancel" and "userFallback" both carry UserCancel's
    // error value.
    val appLockErrors: Map<String, Any>
        get() = mutableMapOf(
            "userCancel" to AppLockResult.UserCancel.errorValue,
            "userFallback" to AppLockResult.UserCancel.errorValue,
            "userRestart" to AppLockResult.Restarted.errorValue,
            "userLogout" to AppLockResult.Logout.errorValue,
            "suspended" to AppLockResult.Suspended.errorValue
        )

    fun hasBiometricVerificationPermission(promise: Promise) {
        promise.resolve(hasBiometricVerificationPermission(reactContext.applicationContext))
    }

    // Any exception from the support check resolves as false, so this promise is never rejected.
    fun isBiometricVerificationSupported(promise: Promise) {
        try {
            promise.resolve(isBiometricVerificationSupported(reactContext))
        } catch (ex: Exception) {
            promise.resolve(false)
        }
    }

    // The waiting promises are resolved before the context is confirmed, so a finish callback that
    // confirm may trigger finds the set already empty.
    fun onPinEntryConfirmed() {
        resolveAllPromises()
        AppLockAnalytics.sendAppLockAnalyticsEvent(AppLockAnalyticEvent.Succeeded, AppLockType.Pin)
        postEvent(AppLockFinishedEvent(AppLockResult.Confirmed))
        biometricLockContext?.confirm()
    }

    private fun appLockTimedOut() =
        SystemClock.elapsedRealtime() - appBackgroundTime > APP_LOCK_TIMEOUT_MS

    fun unlock(options: ReadableMap, promise: Promise) {
        unlock(AppLockState(reactContext, options.toBundle()), promise)
    }

    // Only BIOMETRIC enrollment is accepted. On the main thread, any running context is cancelled
    // and set to null first, so showBiometricLockIfEnabled always starts a new context and a late
    // finish from the old one is treated as stale.
    fun enroll(options: ReadableMap, promise: Promise) {
        if (options.getString("type") != AUTH_TYPE_BIOMETRIC) {
            promise.reject(Exception("Cannot enroll with type ${options.getString("type")}"))
        } else {
            handler.post {
                biometricLockContext?.cancel()
                biometricLockContext = null
                showBiometricLockIfEnabled(
                    createEnrollPayload(reactContext, options),
                    setOf(promise)
                )
            }
        }
    }

    // Pending promises are rejected with Logout before the context is cancelled. The stored state
    // is cleared last, after the Finished event.
    fun logout() {
        log.d("logout()")
        rejectAllPromises(AppLockResult.Logout)
        biometricLockContext?.cancel()
        isPendingLogout = true
        AppLockAnalytics.sendAppLockAnalyticsEvent(AppLockAnalyticEvent.Viewed, AppLockType.Password)

        postEvent(AppLockFinishedEvent(AppLockResult.Logout))
        clearStateFromLogout()
    }

    fun onAppBackgrounded() {
        if (isEnrolled) {
            logger.i("onAppBackgrounded. scheduling app lock")
            appBackgroundTime = SystemClock.elapsedRealtime()
        }
    }

    // isEnrolled reads storage again each time it is evaluated. The background time is reset even
    // when no lock is shown.
    fun onAppForegrounded() {
        logger.i("onAppForegrounded -- autolock=${isEnrolled && appLockTimedOut()}")
        if (isEnrolled && appLockTimedOut()) {
            postEvent(ShowAppLockUi())
        }
        appBackgroundTime = 0L
    }

    // There are three outcomes. If the user is not enrolled, every pending promise resolves. If
    // only the biometric method is enrolled and its permission was revoked, logout rejects them
    // with Logout. Otherwise a new context starts unless an unfinished one exists, in which case
    // the promises wait for that context.
    fun showBiometricLockIfEnabled(
        state: AppLockState = loadState(),
        promises: Set<Promise> = emptySet()
    ) {
        pendingPromises += promises

        if (!state.isEnrolled) {
            resolveAllPromises()
        } else if (state.isBiometricLockEnrolledWithRevokedPermission() && !state.isPinCodeLockEnrolled) {
            // User enrolled with biometric specific method and that method is no longer
            // available. They have no other methods of authenticating so now is a good time to require
            // them to re-authenticate by logging in again.
            logout()
        } else {
            // Do not re-use an invalidated context object
            if (biometricLockContext == null || biometricLockContext!!.isFinished) {
                biometricLockContext = createAppLockContext(appLockContextListener, state)
                biometricLockContext?.start()
            }
        }
    }

    // isEnrolled reads back the state just stored, so saving a state that is not enrolled
    // immediately hides the lock UI and clears the logout flag.
    fun saveState(state: AppLockState) {
        encryptedStorage.store(
            PREFS_KEY_APP_LOCK_STATE,
            state.toHashMap()
        )
        log.d("saveState() with $state")

        if (!isEnrolled) {
            log.d("saveState() detected user is no longer enrolled! calling onAppLockDisabled")
            onAppLockDisabled()
        }
    }

    // A missing entry (the !! throws) and any storage error both give an empty map, so this always
    // returns a state.
    fun loadState(): AppLockState {
        val stored = try {
            encryptedStorage.fetch(PREFS_KEY_APP_LOCK_STATE)!!
        } catch (ex: Exception) {
            emptyMap<String, Any?>()
        }

        val bundle = Arguments.toBundle(createWritableMap(stored))
        return AppLockState(reactContext, bundle ?: Bundle())
    }

    private fun clearStateFromLogout() {
        encryptedStorage.store(PREFS_KEY_APP_LOCK_STATE, emptyMap<String, Any?>())
    }

    // After confirm, the context is dropped, so any finish it reports afterwards is ignored as
    // stale.
    private fun onAppLockDisabled() {
        log.d("onAppLockDisabled()")
        biometricLockContext?.confirm()
        biometricLockContext = null

        // reset this state when AppLock is disabled
        isPendingLogout = false
        postEvent(HideAppLockUi())
    }

    fun isEnrolling(): Boolean = biometricLockContext?.state?.isEnrolling == true

    val isEnrolled: Boolean
        get() = loadState().isEnrolled

    private fun unlock(state: AppLockState, promise: Promise) {
        unlock(state, listOf(promise))
    }

    // saveState runs before the checks below. If the saved state is not enrolled,
    // onAppLockDisabled has already set isPendingLogout to false, so the promises can resolve
    // instead of being rejected with Logout. Enrolling states are not saved.
    private fun unlock(state: AppLockState, promises: List<Promise>) {
        handler.post {
            log.d("unlock(): back on main thread from post(). isPendingLogout=$isPendingLogout state=$state")
            pendingPromises += promises

            if (!state.isEnrolling) {
                saveState(state)
            }

            when {
                isPendingLogout -> {
                    log.d("unlock(): isPendingLogout is true, rejecting all promises")
                    rejectAllPromises(AppLockResult.Logout)
                }
                !isViewLocked -> {
                    log.d("unlock(): isViewLocked=false. resolving promises")
                    resolveAllPromises()
                }
                else -> {
                    log.d("unlock(): no-op! isViewLocked=$isViewLocked")
                }
            }
        }
    }

    private fun resolveAllPromises() {
        pendingPromises.forEach {
            it.resolve(true)
        }
        pendingPromises.clear()
    }

    // The rejection code and message come from AppLockResult.reject.
    private fun rejectAllPromises(result: AppLockResult) {
        pendingPromises.forEach {
            result.reject(it)
        }
        pendingPromises.clear()
    }
}
