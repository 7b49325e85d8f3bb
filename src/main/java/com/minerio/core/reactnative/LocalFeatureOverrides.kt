/*
 * Keeps a process-wide list of boolean feature overrides, stored as JSON in AppSettings. init must
 * run first: it creates the settings and loads them. update saves the array sent from JavaScript
 * and reloads it. isEnabled looks up a type by its raw value and falls back to a default. Both
 * update and isEnabled hold the object's lock.
 */
package com.minerio.core.reactnative

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.minerio.core.AppSettings

object LocalFeatureOverrides {
    enum class Type(val rawValue: String) {
        Apptentive("APPTENTIVE")
    }

    private data class Override(val name: String, val value: Boolean)

    private lateinit var settings: AppSettings
    private val localFeatureOverrides: MutableList<Override> = mutableListOf()

    fun init(context: Context) {
        settings = AppSettings(context)
        reload()
    }

    fun isEnabled(type: Type, defaultValue: Boolean = false): Boolean = synchronized(this) {
        // If a name appears twice, the first entry wins, and a type with no entry returns
        // defaultValue.
        return@synchronized localFeatureOverrides.firstOrNull { it.name == type.rawValue }?.value ?: defaultValue
    }

    fun update(features: ReadableArray) {
        synchronized(this) {
            settings.localFeatureOverridesJson = Gson().toJson(features.toList())
            reload()
        }
    }

    private fun reload() {
        localFeatureOverrides.clear()
        val json = settings.localFeatureOverridesJson
        val gson = Gson()
        // Malformed stored JSON is treated as having no overrides
        val list = try {
            gson.fromJson<List<Map<String, Any>>>(json)
        } catch (e: JsonSyntaxException) {
            null
        }
        // An entry with a missing or non-string name, or a non-boolean value, throws inside
        // runCatching and is skipped.
        list?.forEach { map ->
            runCatching {
                localFeatureOverrides.add(
                    Override(
                        name = map["name"] as String,
                        value = map["value"] as Boolean
                    )
                )
            }
        }
    }
}
