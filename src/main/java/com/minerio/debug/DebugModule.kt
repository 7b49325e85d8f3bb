package com.minerio.debug

import android.content.ComponentCallbacks2
import android.content.Context
import android.hardware.SensorManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.ShakeDetector
import com.facebook.react.module.annotations.ReactModule
import com.minerio.core.event.emitJsEvent
import com.minerio.core.reactnative.NwBaseReactModule
import com.minerio.navigation.NavigationApplication

@ReactModule(name = DebugModule.NAME, hasConstants = true)
internal class DebugModule(private val reactContext: ReactApplicationContext, private val reactNativeHost: ReactNativeHost) :
    NwBaseReactModule(reactContext), ShakeDetector.ShakeListener {

    private val sensorManager by lazy { reactContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    private val shakeDetector by lazy { ShakeDetector(this) }

    init {
        // Exactly one entry point is wired per instance: a dev-menu option when developer support
        // is on, otherwise shake detection.
        if (reactNativeHost.useDeveloperSupport) {
            // With developer support enabled, the dev menu is opened from a custom dev option.
            reactNativeHost.reactInstanceManager.devSupportManager.addCustomDevOption("NW Developer Menu") { showDevMenu() }
        } else {
            // Otherwise the dev menu is opened when a device shake is detected.
            shakeDetector.start(sensorManager)
        }
    }

    override fun getConstants(): MutableMap<String, Any> {
        // JS reads this constant to learn the event name to subscribe to, so it must stay the same
        // string that showDevMenu emits.
        return mutableMapOf("showDevMenu" to EVENT_SHOW_DEV_MENU)
    }

    /**
     * Calls [NavigationApplication.onLowMemory] to simulate a low memory warning while debugging.
     */
    @ReactMethod
    fun triggerMemoryWarning() {
        NavigationApplication.instance.onLowMemory()
    }

    /**
     * Calls [NavigationApplication.onTrimMemory] with [ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW]
     * to simulate a memory hint while debugging.
     */
    @ReactMethod
    fun triggerMemoryHint() {
        NavigationApplication.instance.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    }

    override fun onCatalystInstanceDestroy() {
        // Releases the sensor listener when the React instance is torn down.
        shakeDetector.stop()
    }

    override fun onShake() {
        // Shake and the custom dev option both end in the same JS event, so JS owns the menu in
        // either case.
        showDevMenu()
    }

    private fun showDevMenu() {
        emitJsEvent(EVENT_SHOW_DEV_MENU)
    }

    override fun getName() = NAME

    @ReactMethod
    fun addListener(eventName: String) {
        // No-op: required by the React Native event emitter.
    }

    @ReactMethod
    fun removeListener(id: Int) {
        // No-op: required by the React Native event emitter.
    }

    companion object {
        const val NAME = "NWDebug"
        private const val EVENT_SHOW_DEV_MENU = "SHOW_DEV_MENU"
    }
}
