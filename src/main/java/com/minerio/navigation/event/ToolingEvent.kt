/*
 * Turns a navigation call into a log record. The constructor converts a ReadableMap option into a
 * Bundle. toLoggableEvent then builds a map with type, level and timestamp, plus a data map that
 * holds the options along with the event name and id. Subclasses only fix the type string, and
 * only rejected produces error level.
 */
package com.minerio.navigation.event

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

internal abstract class ToolingEvent(
    val event: String,
    val id: Int,
    originalOptions: Any,
    val type: String
) : NavigationEvent() {

    /**
     * The conversion happens at construction, so later reads see a Bundle. If Arguments.toBundle
     * returns null, an empty Bundle is used instead.
     */
    val options: Any = if (originalOptions is ReadableMap) {
        Arguments.toBundle(originalOptions) ?: Bundle()
    } else {
        originalOptions
    }

    fun toLoggableEvent(): ReadableMap {
        val data = WritableNativeMap().apply {
            putString(KEY_TYPE, "$NAVIGATION_PREFIX/$type")
            putString(KEY_LEVEL, if (type == TYPE_REJECTED) LEVEL_ERROR else LEVEL_INFO)
            putDouble(KEY_TIMESTAMP, System.currentTimeMillis().toDouble())
            // The event name and id are written after the options, so an option keyed event or id
            // is overwritten by them.
            optionsToMap().apply {
                putString(KEY_EVENT, event)
                putInt(KEY_ID, id)
            }.let {
                putMap(KEY_DATA, it)
            }
        }
        return data
    }

    private fun optionsToMap(): WritableMap {
        return WritableNativeMap().apply {
            // Bundles are merged key by key, and any other value goes under value. Numbers pass
            // through their string form to a double, so an Int 3 is logged as 3.0.
            when (options) {
                is Bundle -> merge(Arguments.fromBundle(options))
                is String -> putString(KEY_VALUE, options)
                is Number -> putDouble(KEY_VALUE, options.toString().toDouble())
                is Boolean -> putBoolean(KEY_VALUE, options)
                else -> putString(KEY_VALUE, "unknown or unsupported value")
            }
        }
    }

    companion object {
        private const val NAVIGATION_PREFIX = "navigation"
        private const val TYPE_REJECTED = "rejected"
        const val LEVEL_ERROR = "error"
        const val LEVEL_INFO = "info"
        const val KEY_TYPE = "type"
        const val KEY_LEVEL = "level"
        const val KEY_TIMESTAMP = "timestamp"
        const val KEY_DATA = "data"
        const val KEY_EVENT = "event"
        const val KEY_ID = "id"
        const val KEY_VALUE = "value"
    }
}
