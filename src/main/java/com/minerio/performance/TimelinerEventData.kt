/*
 * Builds the nested React Native map for one HTTP tooling event: the top level holds type, level
 * and a timestamp, "data" holds id and url, and "parameters" inside it holds url, an optional
 * status and fields converted from otherData. An HttpResponse without a status throws
 * IllegalArgumentException.
 */
package com.minerio.performance

import android.os.SystemClock
import com.facebook.react.bridge.WritableNativeMap
import com.minerio.core.reactnative.putAll
import com.minerio.core.serialization.GsonFactory
import com.minerio.core.serialization.convertObjectToMap

/**
 * Builds the tooling event log data map for Timeliner
 */
fun createToolingEventLogData(
    type: ToolingEventLogType,
    level: ToolingEventLogLevel,
    id: String,
    url: String,
    status: Int? = null,
    otherData: Any?,
): WritableNativeMap {
    return WritableNativeMap().apply {
        putString("type", type.value)
        putString("level", level.value)
        // Milliseconds since boot, not wall-clock time, stored as a double.
        putDouble("timestamp", SystemClock.elapsedRealtime().toDouble())

        putMap("data", WritableNativeMap().also { data ->
            data.putString("id", id)
            data.putString("url", url)

            data.putMap("parameters", WritableNativeMap().also { parameters ->
                parameters.putString("url", url)

                // Only null counts as missing, so a status of 0 is still written; a null status on
                // HttpRequest just leaves the key out.
                status?.let {
                    parameters.putInt("status", status)
                } ?: run {
                    if (type == ToolingEventLogType.HttpResponse) {
                        throw IllegalArgumentException("status is required for HttpResponse type")
                    }
                }

                otherData?.run {
                    // A new Gson instance is built on every call that has otherData.
                    val gson = GsonFactory.newInstance(excludeFieldsWithoutExposeAnnotation = false)
                    parameters.putAll(gson.convertObjectToMap(otherData))
                }
            })
        })
    }
}
