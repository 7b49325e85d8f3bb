/*
 * Builds Gson instances with a chosen field naming policy, optional filtering to @Expose fields,
 * and every adapter registered so far. Adapters are read only inside newInstance, so an instance
 * created before a later addTypeAdapter call never sees that adapter.
 */
package com.minerio.core.serialization

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

object GsonFactory {
    /**
     * Keyed by adapter, so registering the same adapter object again with another type replaces
     * its earlier type rather than adding a second one.
     */
    private val typeAdapters = mutableMapOf<Any, Type>()

    @JvmOverloads
    fun newInstance(policy: FieldNamingPolicy = FieldNamingPolicy.IDENTITY, excludeFieldsWithoutExposeAnnotation: Boolean = true): Gson {
        val gsonBuilder = GsonBuilder().setFieldNamingPolicy(policy)
        if (excludeFieldsWithoutExposeAnnotation) {
            gsonBuilder.excludeFieldsWithoutExposeAnnotation()
        }
        typeAdapters.forEach { (typeAdapter, type) ->
            gsonBuilder.registerTypeAdapter(type, typeAdapter)
        }
        return gsonBuilder.create()
    }

    fun newSnakeCaseInstance(excludeFieldsWithoutExposeAnnotation: Boolean = true): Gson {
        return newInstance(policy = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES, excludeFieldsWithoutExposeAnnotation = excludeFieldsWithoutExposeAnnotation)
    }

    fun addTypeAdapter(type: Type, adapter: Any) {
        typeAdapters[adapter] = type
    }
}
