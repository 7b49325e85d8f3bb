/*
 * Sends events two ways: through a private EventBus to in-process consumers that register
 * themselves, and through the React Native device event emitter to JavaScript. Events emitted
 * before a React context exists are queued on sharedHandler and replayed later by
 * dispatchPendingJSEvents. Payloads become bridge types, and any other object is turned into a map
 * with a snake-case Gson.
 */
package com.minerio.core.event

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.minerio.core.reactnative.createWritableMap
import com.minerio.core.reactnative.pushAll
import com.minerio.core.serialization.GsonFactory
import com.minerio.core.serialization.convertObjectToMap
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.util.sharedHandler
import com.minerio.performance.Logger
import org.greenrobot.eventbus.EventBus

/**
 * Because this is a set, an identical name and payload pair queued twice is replayed only once.
 */
private var pendingJsEvents = mutableSetOf<Pair<String, Any>>()
/**
 * Holds the last send time in milliseconds for each event name, and entries are never removed.
 */
private var throttledJsEvents = mutableMapOf<String, Long>()

private val privateEventBus = EventBus()
private val gson = GsonFactory.newSnakeCaseInstance()
private val logger = Logger("emitJSEvent")

fun IEventConsumer.registerForEvents() {
    privateEventBus.register(this)
}

fun IEventConsumer.unregisterForEvents() {
    privateEventBus.unregister(this)
}

fun postEvent(event: Any) = privateEventBus.post(event)

fun emitJsEvent(eventName: String, payload: Any = emptyMap<String, Any>()) {
    val reactContext = NavigationApplication.instance.reactContext
    if (reactContext == null) {
        sharedHandler.post {
            pendingJsEvents.add(eventName to payload)
        }
        return
    }

    val params = when (payload) {
        is ReadableMap -> payload
        is ReadableArray -> payload
        is String -> payload
        is Number -> payload
        is List<*> -> WritableNativeArray().apply { pushAll(payload) }
        is Array<*> -> WritableNativeArray().apply { pushAll(payload) }
        else -> {
            val map = gson.convertObjectToMap(payload)
            createWritableMap(map)
        }
    }

    when (params) {
        is ReadableMap -> logger.i(params.toHashMap(), "sending '$eventName' over the bridge with map")
        is ReadableArray -> logger.i(mapOf("arrayValue" to params.toArrayList()), "sending '$eventName' over the bridge with array")
        else -> logger.i("sending '$eventName' over the bridge with value '$params'")
    }

    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
}

fun emitThrottledJsEvent(
    eventName: String,
    payload: Any = emptyMap<String, Any>(),
    throttleDurationMs: Long,
): Boolean {
    val lastEventTime = throttledJsEvents[eventName] ?: 0L
    val currentTime = System.currentTimeMillis()
    // With a 1000 ms throttle and a last send at 5000, a call at 5800 gives 800, which is not
    // above 1000, so it returns false. A call at 6001 is sent, and a name's first call always
    // passes because its start time is 0.
    if (currentTime - lastEventTime > throttleDurationMs) {
        throttledJsEvents[eventName] = currentTime
        emitJsEvent(eventName, payload)
        return true
    }

    return false
}

fun dispatchPendingJSEvents() {
    sharedHandler.post {
        val pending = pendingJsEvents
        // Swapping in a fresh set before replaying means events that emitJsEvent queues again,
        // while there is still no context, go into the new set and not the one being iterated.
        pendingJsEvents = mutableSetOf()

        pending.forEach {
            emitJsEvent(it.first, it.second)
        }
    }
}
