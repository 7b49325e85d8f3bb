/*
 * Converts between React Native bridge values and Kotlin or Android collections, each through the
 * bridge's Arguments helpers.
 */
package com.minerio.core.reactnative

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * The map as JavaScript receives it: nested maps and lists become maps and arrays.
 */
fun createWritableMap(map: Map<String, Any?>): WritableMap = Arguments.makeNativeMap(map)

/**
 * Without its own JVM name, this extension and the top-level createWritableMap(Map) would compile
 * to the same static method signature.
 */
@JvmName("toWritableMap")
fun Map<String, Any?>.createWritableMap(): WritableMap = createWritableMap(this)

/**
 * A null result from the conversion becomes an empty Bundle.
 */
fun ReadableMap.toBundle(): Bundle = Arguments.toBundle(this) ?: Bundle()

/**
 * Numbers come back as Double, maps as HashMap and arrays as ArrayList.
 */
@Suppress("UNCHECKED_CAST")
fun ReadableMap.toMap(): Map<String, Any> = toHashMap() as Map<String, Any>

fun ReadableArray.toList(): List<Any?> = toArrayList()

fun WritableMap.putAll(map: Map<String, Any?>) = merge(createWritableMap(map))

fun WritableArray.pushAll(items: Collection<*>) {
    // The whole list is converted first and then copied element by element by type, so every
    // number arrives as a Double: an Int 3 is pushed as 3.0.
    val array = Arguments.fromList(items.toList())
    for (i in 0 until array.size()) {
        when (array.getType(i)) {
            ReadableType.Null -> pushNull()
            ReadableType.Boolean -> pushBoolean(array.getBoolean(i))
            ReadableType.Number -> pushDouble(array.getDouble(i))
            ReadableType.String -> pushString(array.getString(i))
            ReadableType.Map -> pushMap(array.getMap(i))
            ReadableType.Array -> pushArray(array.getArray(i))
        }
    }
}

fun WritableArray.pushAll(items: Array<*>) = pushAll(items.asList())
