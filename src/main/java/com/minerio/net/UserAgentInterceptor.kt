package com.minerio.net

import com.minerio.network.IUserAgentProvider

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Inject User-Agent header into RN network calls.
 */
internal class UserAgentInterceptor(private val provider: IUserAgentProvider) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // removeHeader comes first because addHeader appends. Without it the request would carry
        // two User-Agent values.
        val request = chain.request().newBuilder().run {
            // Get rid of the existing header
            removeHeader("User-Agent")
            // And replace with ours
            addHeader("User-Agent", provider.get())
            addHeader("X-Client-Version", "9.15.0")
        }.build()

        return chain.proceed(request)
    }
}
