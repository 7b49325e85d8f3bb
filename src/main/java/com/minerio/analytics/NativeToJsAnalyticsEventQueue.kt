/*
 * Sends analytics events raised in native code to JavaScript as bridge events. Every public
 * function goes through sendNativeAnalyticEventToJs. It builds one payload with the event name, an
 * optional Amplitude path, a timestamp and a data map, then emits it under the single
 * NATIVE_ANALYTICS_EVENT channel. The session start and UTM helpers only pick the event name and
 * turn UtmData into the data map.
 */
package com.minerio.analytics

import com.facebook.react.bridge.WritableNativeMap
import com.minerio.core.event.emitJsEvent
import com.minerio.core.reactnative.putAll
import com.minerio.deeplink.UtmData
import com.minerio.performance.Logger

/**
 * A singleton object to dispatch native analytics events to JavaScript.
 */
object NativeToJsAnalyticsEventQueue {
    private val logger = Logger("NativeAnalyticsEvents")

    /**
     * All events share this channel. The actual kind, such as SESSION_START_EVENT or
     * UTM_DATA_RECEIVED_EVENT, goes in the payload's eventName.
     */
    private const val NATIVE_ANALYTICS_EVENT = "NATIVE_ANALYTICS_EVENT"
    private const val SESSION_START_EVENT = "SESSION_START_EVENT"
    private const val UTM_DATA_RECEIVED_EVENT = "UTM_DATA_RECEIVED_EVENT"

    fun sendNativeAnalyticEventToJs(
        eventName: String,
        amplitudeEventPath: String?,
        data: Map<String, Any?>?,
        timestamp: Long = System.currentTimeMillis(),
    ) {
        val eventData =
            WritableNativeMap().apply {
                putString("eventName", eventName)
                // The key is left out, not set to null, when the path is null or blank.
                if (!amplitudeEventPath.isNullOrBlank()) {
                    putString("amplitudeEventPath", amplitudeEventPath)
                }
                // The milliseconds timestamp is sent as a double because bridge maps store numbers
                // as int or double.
                putDouble("timestamp", timestamp.toDouble())
                val map = WritableNativeMap()
                // A null data argument still produces an empty "data" map, so JavaScript always
                // finds the key.
                data?.let {
                    map.putAll(data)
                }
                putMap("data", map)
            }

        emitJsEvent(NATIVE_ANALYTICS_EVENT, eventData)
    }

    fun sendSessionStartAnalyticEventToJs(
        utmData: UtmData?,
        timestamp: Long = System.currentTimeMillis(),
    ) {
        logger.d("Sending $SESSION_START_EVENT")
        // The event is sent even when utmData is null, and then it carries an empty data map.
        sendNativeAnalyticEventToJs(
            eventName = SESSION_START_EVENT,
            amplitudeEventPath = null,
            data = utmData?.toMap(),
            timestamp = timestamp,
        )
    }

    fun sendUtmReceivedAnalyticEventToJs(utmData: UtmData) {
        // UTM data that isEmpty reports as empty sends nothing, unlike the session start event.
        if (!utmData.isEmpty()) {
            sendNativeAnalyticEventToJs(UTM_DATA_RECEIVED_EVENT, null, utmData.toMap())
        }
    }
}
