/*
 * Bridges analytics from the app to the Amplitude SDK. JavaScript calls trackEvent to log named
 * events. Native bus events that report changes to the user ID or user properties are forwarded to
 * the shared Amplitude instance. The event arrives through the onEvent subscriber, which picks a
 * private handler by event type.
 */
package com.minerio.analytics

import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.minerio.ModuleNames
import com.minerio.core.event.NwEvent
import com.minerio.core.reactnative.NwEventConsumerReactModule
import com.minerio.core.reactnative.toMap
import com.minerio.user.UserInfoChangedEvent
import com.minerio.user.UserPropertiesChangedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

@ReactModule(name = ModuleNames.NWAmplitude)
open class AmplitudeModule(context: ReactApplicationContext) :
    NwEventConsumerReactModule(context) {
    /**
     * MAIN_ORDERED queues delivery on the main thread, so Amplitude user updates run there in
     * posting order and never inside the poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: NwEvent) {
        // Events of any other type reach this subscriber too and are ignored.
        when (event) {
            is UserInfoChangedEvent -> {
                onUserInfoChanged(event)
            }
            is UserPropertiesChangedEvent -> {
                onUserPropertiesChanged(event)
            }
            else -> Unit // Do nothing.
        }
    }

    @ReactMethod
    fun trackEvent(eventName: String, eventData: ReadableMap, promise: Promise) {
        // Empty or whitespace-only names are rejected before the SDK is called, and the promise is
        // not resolved.
        if (eventName.isBlank()) {
            promise.reject("eventName cannot be null", WritableNativeMap())
            return
        } else {
            try {
                // The bridge map is turned into a Kotlin map and wrapped in a JSONObject. Any
                // exception from the conversion or from logging rejects the promise with the
                // exception's message.
                Amplitude.getInstance().logEvent(eventName, JSONObject(eventData.toMap()))
                promise.resolve(true)
            } catch (exception: Exception) {
                promise.reject(exception.message, WritableNativeMap())
            }
        }
    }

    private fun onUserInfoChanged(event: UserInfoChangedEvent) {
        Amplitude.getInstance().setUserId(event.userId)
    }

    private fun onUserPropertiesChanged(event: UserPropertiesChangedEvent) {
        // One Identify gathers every property, so all of them reach Amplitude in the single
        // identify call at the end.
        val identify = Identify()
        for ((key, value) in event.props) {
            // The value's runtime type picks the matching Identify.set overload. Values of any
            // type not listed here, including null, are skipped without error.
            when (value) {
                is Boolean -> identify.set(key, value)
                is BooleanArray -> identify.set(key, value)
                is Double -> identify.set(key, value)
                is DoubleArray -> identify.set(key, value)
                is Float -> identify.set(key, value)
                is FloatArray -> identify.set(key, value)
                is Int -> identify.set(key, value)
                is IntArray -> identify.set(key, value)
                is Long -> identify.set(key, value)
                is LongArray -> identify.set(key, value)
                is String -> identify.set(key, value)
                is JSONArray -> identify.set(key, value)
                is JSONObject -> identify.set(key, value)
                is Array<*> -> {
                    // Only string arrays are forwarded; other arrays are skipped.
                    (value as? Array<String?>)?.let { identify.set(key, it) }
                }
                // JavaScript arrays arrive as lists; string lists are forwarded like string arrays.
                is List<*> -> if (value.all { it is String }) identify.set(key, value.map { it as String }.toTypedArray())

                else -> {}
            }
        }
        // This call is made even when props is empty or every value was skipped.
        Amplitude.getInstance().identify(identify)
    }

    override fun getName() = ModuleNames.NWAmplitude
}
