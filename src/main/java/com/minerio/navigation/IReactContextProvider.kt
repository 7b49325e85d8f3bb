/*
 * Supplies the React Native instance manager and host, a nullable current ReactContext, a default
 * Handler and a unit-test mode flag.
 */
package com.minerio.navigation

import android.os.Handler
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactContext

interface IReactContextProvider {
    val reactInstanceManager: ReactInstanceManager
    val nativeHost: ReactNativeHost
    val reactContext: ReactContext?
    val defaultHandler: Handler
    val unitTestMode: Boolean
}
