/*
 * Keeps one process-wide map of extra headers and adds every entry to each request it intercepts.
 * setHttpHeaders merges new entries, replacing values for repeated keys, but never removes earlier
 * ones.
 */
package com.minerio.net

import com.facebook.react.bridge.ReadableMap

import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.ConcurrentHashMap

/**
 * Intercepts requests and adds any custom headers that have been set through [setHttpHeaders].
 */
object CustomHeaderInterceptor : Interceptor {

    init {
        println("Custom header interceptor init")
    }

    private val customHeaders: MutableMap<String, Any> = ConcurrentHashMap()

    override fun intercept(chain: Interceptor.Chain): Response {
        val newBuilder = chain.request().newBuilder()
        for ((key, value) in customHeaders) {
            // addHeader appends, so a header of the same name already on the request is kept
            // alongside. Values are sent as their toString form.
            newBuilder.addHeader(key, value.toString())
        }
        return chain.proceed(newBuilder.build())
    }

    fun setHttpHeaders(headers: ReadableMap) {
        customHeaders.putAll(headers.toHashMap())
    }
}
