package com.minerio.module

import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

internal class WindowUtilModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    // Bound to the main looper so window changes run on the UI thread.
    private val handler = Handler(Looper.getMainLooper())

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun setWindowSoftInput(inputMode: Int, promise: Promise) {
        try {
            // Read on the calling thread; with no activity attached, the posted block changes
            // nothing.
            val currentActivity = reactApplicationContext.currentActivity
            // The catch covers only scheduling; exceptions inside the posted block do not reach
            // it.
            handler.post {
                currentActivity?.window?.apply {
                    setSoftInputMode(inputMode)
                }
                // Resolves true even when there was no window to update.
                promise.resolve(true)
            }
        } catch (e: Exception) {
            promise.reject(
                "activity_set_window_soft_input_mode_failure",
                "There was an error trying to set window soft input mode."
            )
        }
    }

    /**
     * A native method that is exported to JS and can be retrieved via NativeModules
     * This allows the JS code to dynamically read the value as it is information about the
     * native code that should not be statically defined in JS code.
     */
    override fun getConstants(): Map<String, Any>? {
        // JS passes these values back as inputMode, so it need not hardcode the platform
        // constants.
        return mapOf(
            "INPUT_MODE_SOFT_INPUT_ADJUST_RESIZE" to WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            "INPUT_MODE_SOFT_INPUT_ADJUST_PAN" to WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
    }

    companion object {
        /**
         * Name JS uses to look up this module.
         */
        private const val NAME = "NWWindowUtils"
    }
}
