/*
 * Callback that resolves a bridge promise with the capabilities map it receives.
 */
package com.minerio.navigation

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap

class GetCapabilitiesCallback(private val promise: Promise) : (WritableNativeMap) -> Unit {
    override fun invoke(map: WritableNativeMap) {
        promise.resolve(map)
    }
}
