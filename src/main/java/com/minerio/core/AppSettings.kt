/*
 * Wraps a private SharedPreferences file named "app_settings" and delegates the whole
 * SharedPreferences interface to it, so the typed properties below read with getLong, getBoolean
 * or getString. They write through edit().apply(), which updates memory at once and saves to disk
 * asynchronously. The stored values are the pause and resume timestamps, a notification flag, a
 * device identifier created on first read, and a JSON string of local feature overrides that
 * defaults to "[]".
 */
package com.minerio.core

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Every SharedPreferences read is delegated to the "app_settings" file, opened in private mode.
 */
class AppSettings(context: Context) : SharedPreferences by context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) {

    /**
     * Reads 0 until a value has been stored.
     */
    var lastPauseTime: Long
        get() = getLong(LAST_PAUSE_TIME, 0L)
        set(value) = edit().putLong(LAST_PAUSE_TIME, value).apply()

    var lastResumeTime: Long
        get() = getLong(LAST_RESUME_TIME, 0L)
        set(value) = edit().putLong(LAST_RESUME_TIME, value).apply()

    /**
     * Defaults to true, so notifications count as enabled until they are explicitly turned off.
     */
    var notificationEnabled: Boolean
        get() = getBoolean(NOTIFICATION_ENABLED, true)
        set(value) = edit().putBoolean(NOTIFICATION_ENABLED, value).apply()

    // Generated once and persisted on first access
    var generatedDeviceId: String
        get() =
            synchronized(AppSettings::class.java) {
                // A null or empty stored value both mean that no identifier exists yet.
                var deviceId = getString(GENERATED_DEVICE_ID, "") ?: ""
                // The lock is on the class, so check-and-create is atomic across all instances,
                // and apply() updates memory before the lock is released, so concurrent first
                // reads return the same UUID.
                if (deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString()
                    generatedDeviceId = deviceId
                }
                deviceId
            }
        /**
         * The setter is private, so this identifier is written only by the getter above.
         */
        private set(value) = edit().putString(GENERATED_DEVICE_ID, value).apply()

    /**
     * @return a JSON string with the local feature overrides.
     */
    var localFeatureOverridesJson: String
        get() = getString(LOCAL_FEATURE_OVERRIDES_JSON_KEY, "[]") ?: "[]"
        set(value) = edit().putString(LOCAL_FEATURE_OVERRIDES_JSON_KEY, value).apply()

    companion object {
        private const val NOTIFICATION_ENABLED = "NW.NotificationEnabled"
        private const val PREFS_NAME = "app_settings"
        private const val LAST_PAUSE_TIME = "lastPauseTime"
        private const val LAST_RESUME_TIME = "lastResumeTime"
        private const val GENERATED_DEVICE_ID = "generatedDeviceId"
        private const val LOCAL_FEATURE_OVERRIDES_JSON_KEY = "LocalFeatureOverridesJsonKey"
    }
}
