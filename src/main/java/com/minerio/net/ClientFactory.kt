package com.minerio.net

import com.facebook.react.modules.network.OkHttpClientFactory
import com.minerio.network.IUserAgentProvider

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Builds the React Native network client from the original client:
 * - Set custom UA header and any custom headers.
 * - Use a separately created Dispatcher with its own request limits.
 */
internal class ClientFactory(
    private val originalClient: OkHttpClient,
    private val userAgentProvider: IUserAgentProvider,
) : OkHttpClientFactory {

    override fun createNewNetworkModuleClient(): OkHttpClient {

        // Interceptors run in the order added: User-Agent replacement first, then custom headers.
        val builder = originalClient.newBuilder()
            .addInterceptor(UserAgentInterceptor(userAgentProvider))
            .addInterceptor(CustomHeaderInterceptor)

        // A fresh Dispatcher, so these limits do not change the one shared with originalClient.
        val dispatcher = Dispatcher().apply {
            maxRequests = 64
            maxRequestsPerHost = 16
        }
        return builder.dispatcher(dispatcher).build()
    }
}
