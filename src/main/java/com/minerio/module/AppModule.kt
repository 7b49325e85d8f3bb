/*
 * Exposes a React Native module that hands JavaScript the current UTM data as a map. If
 * UtmData.current is null, it sends a default-constructed UtmData.
 */
package com.minerio.module

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.minerio.core.reactnative.createWritableMap
import com.minerio.core.serialization.GsonFactory
import com.minerio.core.serialization.convertObjectToMap
import com.minerio.deeplink.UtmData

@ReactModule(name = AppModuleNames.NWApp)
class AppModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    @ReactMethod
    fun getCurrentUtmData(promise: Promise) {
        // The fallback means the promise always resolves and never rejects.
        val data = UtmData.current ?: UtmData()
        // The Gson instance is built with excludeFieldsWithoutExposeAnnotation set to false.
        val gson = GsonFactory.newInstance(excludeFieldsWithoutExposeAnnotation = false)
        val result = gson.convertObjectToMap(data)

        promise.resolve(result.createWritableMap())
    }

    /**
     * Uses the same constant as the ReactModule annotation, so both names stay aligned.
     */
    override fun getName() = AppModuleNames.NWApp
}
