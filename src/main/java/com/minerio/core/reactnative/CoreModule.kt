/*
 * Exposes the React Native module "NWCore" to JavaScript. User info and user properties become
 * events sent through postEvent. Feature flags are passed to LocalFeatureOverrides, and a crash
 * can be forced on demand.
 */
package com.minerio.core.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.minerio.core.event.postEvent
import com.minerio.user.UserInfoChangedEvent
import com.minerio.user.UserPropertiesChangedEvent

@ReactModule(name = "NWCore")
class CoreModule(reactApplicationContext: ReactApplicationContext) :
    NwBaseReactModule(reactApplicationContext) {

    companion object {
        const val NAME = "NWCore"
    }

    override fun getName(): String = NAME

    @ReactMethod
    fun setUserInfo(userId: String, deviceId: String, emailAddress: String) {
        postEvent(UserInfoChangedEvent(userId, deviceId, emailAddress))
    }

    @ReactMethod
    fun setUserProperties(props: ReadableMap) {
        // toMap converts the bridge map into a Kotlin map before the event is posted.
        postEvent(UserPropertiesChangedEvent(props.toMap()))
    }

    @ReactMethod
    fun writeLocalFeatureOverrides(features: ReadableArray) {
        // LocalFeatureOverrides.init must have run first, or update fails on its lateinit
        // settings.
        LocalFeatureOverrides.update(features)
    }

    //Required for RN built-in Event Emitter Calls.
    @ReactMethod
    fun addListener(eventName: String) {
    }

    //Required for RN built-in Event Emitter Calls.
    @ReactMethod
    fun removeListener(id: Int) {
    }

    @ReactMethod
    fun forceCrash() {
        // Throws on purpose, with no message, on the thread that made the bridge call.
        throw RuntimeException()
    }
}
