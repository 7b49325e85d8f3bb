/*
 * Gives JavaScript a native module registered as NWHttpClient.
 */
package com.minerio.net

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.minerio.core.reactnative.NwBaseReactModule

@ReactModule(name = HttpClientModule.MODULE_NAME)
class HttpClientModule(reactApplicationContext: ReactApplicationContext) : NwBaseReactModule(reactApplicationContext) {

    companion object {
        internal const val MODULE_NAME = "NWHttpClient"
    }

    override fun getName() = MODULE_NAME

    @ReactMethod
    fun setHttpHeaders(headers: ReadableMap) {
        // Headers are forwarded to the shared interceptor singleton, so they apply to later
        // requests from any client that includes that interceptor.
        CustomHeaderInterceptor.setHttpHeaders(headers)
    }
}
