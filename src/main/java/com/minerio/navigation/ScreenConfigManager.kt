/*
 * View manager, registered as NWScreenConfig, that creates plain React view groups and sends each
 * view's options prop to the navigation module as a screen update.
 */
package com.minerio.navigation

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.view.ReactViewGroup

class ScreenConfigManager(
    private val reactContext: ReactApplicationContext
) : ViewGroupManager<ReactViewGroup>() {

    override fun getName(): String {
        return "NWScreenConfig"
    }

    /**
     * The view is a bare container; its only effect comes from the options prop.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): ReactViewGroup {
        return ReactViewGroup(reactContext)
    }

    @Suppress("UNUSED")
    @ReactProp(name = "options")
    fun setOptions(view: ReactViewGroup, options: ReadableMap) {
        // The module is looked up through the constructor's application context; if it is absent,
        // the safe call skips the update, and IPromise.none replaces a caller's promise.
        reactContext.getNativeModule(NavigationModule::class.java)?.updateScreen(options, IPromise.none)
    }
}
