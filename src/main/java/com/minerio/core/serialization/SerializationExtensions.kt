/*
 * Converts between objects, maps, React Native ReadableMaps and JSON through Gson. Sources that
 * are not JSON are first serialized to a JSON string and parsed back. Parse failures that raise
 * JsonSyntaxException yield null, and any other exception propagates. The tryFromJson overloads
 * share one step that turns the reified T into a Type Gson can deserialize.
 */
package com.minerio.core.serialization

import com.github.salomonbrys.kotson.isWildcard
import com.github.salomonbrys.kotson.removeTypeWildcards
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.minerio.core.collections.MapOfStringToAny
import com.minerio.core.reactnative.toMap
import java.io.Reader
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

inline fun <reified T> Gson.convertObjectToMap(item: T): Map<String, Any> {
    // The map is produced by serializing and then re-parsing, so its keys follow this Gson's
    // naming policy and @Expose filtering.
    val itemString = this.toJson(item)
    val map = this.fromJson(itemString, MapOfStringToAny::class.java)
    return map
}

inline fun <reified T> Gson.convertMapToTypedObject(map: Map<*, *>): T? {
    val mapString = this.toJson(map)
    return try {
        // T::class.java carries no type arguments, unlike the TypeToken path in tryFromJson.
        this.fromJson(mapString, T::class.java)
    } catch (ex: JsonSyntaxException) {
        null
    }
}

inline fun <reified T> Gson.convertReadableMapToTypedObject(readableMap: ReadableMap): T? {
    // After toMap, this follows the same string round trip as convertMapToTypedObject.
    val mapString = this.toJson(readableMap.toMap())
    return try {
        this.fromJson(mapString, T::class.java)
    } catch (ex: JsonSyntaxException) {
        null
    }
}

inline fun <reified T> Gson.tryFromJson(json: String): T? {
    return try {
        // The anonymous TypeToken subclass keeps T's full generic type, including its type
        // arguments.
        val type = object : TypeToken<T>() {}.type
        // wildcard generic types are reduced to types Gson can deserialize
        val rawType: Type = if (type is ParameterizedType && type.isWildcard()) {
            // When kotson reports a wildcard type, only the raw class is passed, so its type
            // arguments are lost.
            type.rawType
        } else {
            removeTypeWildcards(type)
        }
        this.fromJson(json, rawType)
    } catch (ex: JsonSyntaxException) {
        null
    }
}

inline fun <reified T> Gson.tryFromJson(json: Reader): T? {
    return try {
        val type = object : TypeToken<T>() {}.type
        // wildcard generic types are reduced to types Gson can deserialize
        val rawType: Type = if (type is ParameterizedType && type.isWildcard()) {
            type.rawType
        } else {
            removeTypeWildcards(type)
        }
        // Reader failures surface from Gson as JsonIOException, which this catch does not handle.
        this.fromJson(json, rawType)
    } catch (ex: JsonSyntaxException) {
        null
    }
}

inline fun <reified T> Gson.tryFromJson(json: JsonReader): T? {
    return try {
        val type = object : TypeToken<T>() {}.type
        // wildcard generic types are reduced to types Gson can deserialize
        val rawType: Type = if (type is ParameterizedType && type.isWildcard()) {
            type.rawType
        } else {
            removeTypeWildcards(type)
        }
        this.fromJson(json, rawType)
    } catch (ex: JsonSyntaxException) {
        null
    }
}

inline fun <reified T> Gson.tryFromJson(json: JsonElement): T? {
    return try {
        val type = object : TypeToken<T>() {}.type
        // wildcard generic types are reduced to types Gson can deserialize
        val rawType: Type = if (type is ParameterizedType && type.isWildcard()) {
            type.rawType
        } else {
            removeTypeWildcards(type)
        }
        // A JsonElement needs no text parsing, so a null here comes from a structure that does not
        // fit the target type.
        this.fromJson(json, rawType)
    } catch (ex: JsonSyntaxException) {
        null
    }
}
