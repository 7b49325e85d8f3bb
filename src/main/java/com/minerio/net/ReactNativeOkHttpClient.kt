/*
 * Wraps a freshly created default client in ClientFactory and installs that factory on
 * OkHttpClientProvider for later client creation.
 */
package com.minerio.net

import com.facebook.react.modules.network.OkHttpClientProvider
import com.minerio.network.IUserAgentProvider

object ReactNativeOkHttpClient {

    fun configure(userAgentProvider: IUserAgentProvider) {
        val client = OkHttpClientProvider.createClient()
        val factory = ClientFactory(client, userAgentProvider)
        OkHttpClientProvider.setOkHttpClientFactory(factory)
    }
}
