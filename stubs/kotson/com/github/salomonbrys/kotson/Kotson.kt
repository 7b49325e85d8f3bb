// Stand-in for Kotson (stubs/kotson), Gson helpers for Kotlin that no registry serves: the three
// members this project calls, written from their callers.
package com.github.salomonbrys.kotson

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * Whether every type argument is an unbounded wildcard (Kotlin's `*`), so only the raw type says
 * anything.
 */
fun ParameterizedType.isWildcard(): Boolean = actualTypeArguments.all {
    it is WildcardType && it.lowerBounds.isEmpty() && it.upperBounds.all { bound -> bound == Any::class.java }
}

/**
 * The type with each wildcard replaced by its bound (`? extends Map<String, ?>` becomes
 * `Map<String, Object>`), which Gson can build values of.
 */
fun removeTypeWildcards(type: Type): Type = when (type) {
    is WildcardType -> removeTypeWildcards((type.lowerBounds.firstOrNull() ?: type.upperBounds.first()))
    is ParameterizedType -> TypeToken.getParameterized(
        type.rawType, *type.actualTypeArguments.map(::removeTypeWildcards).toTypedArray()
    ).type
    else -> type
}

/**
 * Parses the JSON into T, generic arguments included.
 */
inline fun <reified T : Any> Gson.fromJson(json: String): T {
    val type = object : TypeToken<T>() {}.type
    return fromJson(json, if (type is ParameterizedType && type.isWildcard()) type.rawType else removeTypeWildcards(type))
}
