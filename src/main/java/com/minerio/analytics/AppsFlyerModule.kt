/*
 * Connects JavaScript to the AppsFlyer SDK for tracking events and setting the customer user ID,
 * and gathers debug data. Events tracked here, plus attribution data, deep links and messages that
 * other native code passes to the companion's add methods, pile up in process-wide lists.
 * getDebugData reads those lists back to JavaScript as one snapshot, together with the device ID
 * and version strings.
 */
package com.minerio.analytics

import android.net.Uri
import android.os.Build
import com.appsflyer.AppsFlyerLib
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.minerio.ModuleNames
import com.minerio.core.AppSettings
import com.minerio.core.event.NwEvent
import com.minerio.core.reactnative.NwEventConsumerReactModule
import com.minerio.core.reactnative.putAll
import com.minerio.core.reactnative.toMap
import com.minerio.user.UserInfoChangedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@ReactModule(name = ModuleNames.NWAppsFlyer)
open class AppsFlyerModule(private val context: ReactApplicationContext, private val appVersion: String) : NwEventConsumerReactModule(
    context
) {
    /**
     * Used only to read generatedDeviceId for the debug snapshot.
     */
    private val settings = AppSettings(context)

    /**
     * React Native reads these constants from the module and exposes them to JavaScript as fixed
     * values, so appsFlyerUid reflects the UID at the time they are read.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return mutableMapOf("appsFlyerUid" to AppsFlyerLib.getInstance().getAppsFlyerUID(context))
    }

    @ReactMethod
    fun trackEvent(eventName: String, eventData: ReadableMap, promise: Promise) {
        // Blank names reject the promise without touching AppsFlyer or the debug event list.
        if (eventName.isBlank()) {
            promise.reject("eventName cannot be null", WritableNativeMap())
            return
        } else {
            try {
                // The map is converted once, so AppsFlyer and the debug record receive the same
                // map.
                val eventDataMap = eventData.toMap()
                AppsFlyerLib.getInstance().trackEvent(context, eventName, eventDataMap)
                // Each successfully tracked event is also kept in the companion so getDebugData
                // can report it.
                addAnalyticsEvent(eventName, eventDataMap)
                promise.resolve(true)
            } catch (exception: Exception) {
                promise.reject(exception.message, WritableNativeMap())
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: NwEvent) {
        if (event is UserInfoChangedEvent) {
            // Joins user and device with a colon: user "42" on device "abc" gives "42:abc".
            val customerUserId = "${event.userId}:${event.deviceId}"
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId)
        }
    }

    @ReactMethod
    fun getDebugData(promise: Promise) {
        // Holds the companion's lock, the same one that addAttributionData, addDeferredDeepLink,
        // addRoutedDeepLink and addDebugMessage take, so those lists do not change while the
        // snapshot is built.
        synchronized(Companion) {
            val debugData = Arguments.createMap()
            debugData.putString("deviceId", settings.generatedDeviceId)
            val attrData = Arguments.createArray()
            // Each stored map is copied into a new bridge map, because a bridge map can be handed
            // to JavaScript only once.
            attributionData.forEach {
                val dataMap = Arguments.createMap()
                dataMap.putAll(it)
                attrData.pushMap(dataMap)
            }
            debugData.putArray("attributionData", attrData)
            val analyticsEventData = Arguments.createArray()
            analyticsEvents.forEach {
                val dataMap = Arguments.createMap()
                dataMap.putAll(it)
                analyticsEventData.pushMap(dataMap)
            }
            debugData.putArray("analyticsEvents", analyticsEventData)
            val log = Arguments.createArray()
            debugMessages.forEach {
                log.pushString(it)
            }
            debugData.putArray("log", log)
            val deepLinks = Arguments.createArray()
            // Routed links are stored as Uri objects and turned into strings only here, each
            // inside a map under "uri".
            routedDeepLinks.forEach {
                val dataMap = Arguments.createMap()
                dataMap.putString("uri", it.toString())
                deepLinks.pushMap(dataMap)
            }
            debugData.putArray("routedDeepLinks", deepLinks)
            val deferredLinks = Arguments.createArray()
            // Deferred links were already turned into strings when they were added, so they are
            // pushed as plain strings.
            deferredDeepLinks.forEach {
                deferredLinks.pushString(it)
            }
            debugData.putArray("deferredDeepLinks", deferredLinks)
            val version = AppsFlyerLib.getInstance().sdkVersion
            debugData.putString("appsFlyerVersion", version)
            debugData.putString("androidVersion", Build.VERSION.RELEASE)
            debugData.putString("appVersion", appVersion)
            promise.resolve(debugData)
        }
    }

    override fun getName() = ModuleNames.NWAppsFlyer

    /**
     * These lists live in the companion object, so every module instance shares them and they
     * persist for the whole process. Entries are only ever added.
     */
    companion object {
        private val routedDeepLinks = mutableListOf<Uri>()
        private val deferredDeepLinks = mutableListOf<String>()
        private val attributionData = mutableListOf<Map<String, Any>>()
        private val analyticsEvents = mutableListOf<Map<String, Any>>()
        private val debugMessages = mutableListOf<String>()


        fun addAttributionData(data: Map<String, Any>) {
            synchronized(this) {
                attributionData.add(data)
            }
        }

        /**
         * Stores each event as a map with the name under "eventName" and the payload under "data".
         */
        fun addAnalyticsEvent(eventName: String, data: Map<String, Any>) {
            analyticsEvents.add(mapOf("eventName" to eventName, "data" to data))
        }

        /**
         * Converts the Uri to a string at add time, unlike addRoutedDeepLink, which keeps the Uri
         * itself.
         */
        fun addDeferredDeepLink(uri: Uri) {
            synchronized(this) {
                deferredDeepLinks.add(uri.toString())
            }
        }

        fun addRoutedDeepLink(uri: Uri) {
            synchronized(this) {
                routedDeepLinks.add(uri)
            }
        }

        fun addDebugMessage(error: String) {
            synchronized(this) {
                debugMessages.add(error)
            }
        }

    }
}
