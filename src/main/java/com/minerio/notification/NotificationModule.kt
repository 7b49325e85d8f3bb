/*
 * Exposes push-notification state to React Native as the NWNotification module and keeps a stored
 * enabled flag in step with the OS setting. It registers on navigationEventBus when built and
 * unregisters when the catalyst instance is destroyed, so app-state events arrive only between
 * those two points. Each time the app becomes active, it compares AppSettings.notificationEnabled
 * with the OS value and emits a status-changed JS event if they differ. The remaining methods
 * answer JS calls: they report OS permission state, poll the Firebase token for about five
 * seconds, and accept badge and permission calls that do nothing on Android.
 */
package com.minerio.notification

import android.os.SystemClock

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.google.firebase.iid.FirebaseInstanceId
import com.minerio.core.AppSettings
import com.minerio.core.event.emitJsEvent
import com.minerio.core.reactnative.NwBaseReactModule
import com.minerio.core.reactnative.createWritableMap
import com.minerio.core.reactnative.toMap
import com.minerio.device.AndroidAppStateModule
import com.minerio.device.AppState
import com.minerio.navigation.util.navigationEventBus
import com.minerio.performance.Logger

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@ReactModule(name = "NWNotification")
class NotificationModule(
    reactApplicationContext: ReactApplicationContext
) : NwBaseReactModule(reactApplicationContext) {
    private val logger = Logger("NwNotificationModule")

    init {
        navigationEventBus.register(this)
    }

    companion object {
        /**
         * getConstants hands these strings to JS under camel-case keys, so JS listeners match the
         * exact names passed to emitJsEvent.
         */
        private const val PUSH_NOTIFICATIONS_REGISTERED = "PUSH_NOTIFICATIONS_REGISTERED"
        private const val PUSH_NOTIFICATIONS_STATUS_CHANGED = "PUSH_NOTIFICATIONS_STATUS_CHANGED"
        private const val PUSH_NOTIFICATIONS_REGISTRATION_FAILED =
            "PUSH_NOTIFICATIONS_REGISTRATION_FAILED"
    }

    override fun getName(): String = "NWNotification"

    override fun getConstants(): MutableMap<String, Any> =
        mutableMapOf(
            "PushNotificationsRegistered" to PUSH_NOTIFICATIONS_REGISTERED,
            "PushNotificationsStatusChanged" to PUSH_NOTIFICATIONS_STATUS_CHANGED,
            "PushNotificationsRegistrationFailed" to PUSH_NOTIFICATIONS_REGISTRATION_FAILED
        )

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        navigationEventBus.unregister(this)
    }

    @ReactMethod
    @Suppress("UnusedPrivateMember")
    fun addListener(eventName: String) {
        // event listener methods required by react native
    }

    @ReactMethod
    fun removeListener(id: Int?) {
        // event listener methods required by react native
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onAppStateChangedEvent(event: AndroidAppStateModule.AppStateChangeEvent) {
        // Example: the stored flag is true and the user turned notifications off while the app was
        // in the background; on returning, the OS reports false, the flag becomes false and JS
        // receives enabled false, while matching values emit nothing.
        if (event.state == AppState.Active.rawValue) {
            val settings = AppSettings(reactApplicationContext)
            val currentStatus = settings.notificationEnabled
            val notificationOsStatus = NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()
            if (currentStatus != notificationOsStatus) {
                settings.notificationEnabled = notificationOsStatus
                emitJsEvent(
                    PUSH_NOTIFICATIONS_STATUS_CHANGED,
                    mapOf("enabled" to notificationOsStatus)
                )
            }
        }
    }

    @ReactMethod
    fun askForPushNotificationPermissions(
        permissions: ReadableMap,
        promise: Promise
    ) {
        // No OS prompt is shown; the promise resolves with a copy of the requested permission map.
        promise.resolve(createWritableMap(permissions.toMap()))
    }

    @ReactMethod
    fun setBadgeNumber(count: Int) {
        // No-op on Android
    }

    @ReactMethod
    fun resetBadge() {
        // No-op on Android
    }

    @ReactMethod
    fun getOSPushNotificationState(promise: Promise) {
        val notificationOsStatus = NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()
        // Only the OS on/off switch is checked, so every result is either authorized or denied.
        val status =
            when (notificationOsStatus) {
                true -> "authorized"
                false -> "denied"
            }
        promise.resolve(status)
    }

    @ReactMethod
    @Suppress("TooGenericExceptionCaught", "SwallowedException", "MagicNumber")
    fun getDeviceToken(promise: Promise) {
        try {
            val startTime = SystemClock.elapsedRealtime()

            // This loop blocks the calling thread and checks once every 100 ms; if no token ever
            // appears, elapsed time first passes 5000 after about 51 sleeps (around 5.1 s), and
            // the promise is rejected.
            while (true) {
                val token = FirebaseInstanceId.getInstance().token
                if (token != null) {
                    logger.i("final push token received")
                    promise.resolve(token)
                    break
                } else {
                    Thread.sleep(100)
                    val currentTime = SystemClock.elapsedRealtime()
                    val elapsedTime = currentTime - startTime

                    if (elapsedTime > 5000) {
                        promise.reject("null_device_token", "Device token was null")
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any thrown exception, including an interrupted sleep, rejects with a different code
            // than the timeout does.
            promise.reject("no_device_token", "There was no device token for this device", e)
        }
    }
}
