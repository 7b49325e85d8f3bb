/*
 * React Native package that registers a single native module, PiggyModule, built with the app's
 * React context.
 */
package com.minerio.piggy

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class PiggyPackage(): ReactPackage {
    override fun createNativeModules(
        reactContext: ReactApplicationContext
    ): MutableList<NativeModule> = listOf(PiggyModule(reactContext)).toMutableList()

    /**
     * Returns an empty list because this package adds no native views.
     */
    override fun createViewManagers(
        reactContext: ReactApplicationContext
    ): MutableList<ViewManager<View, ReactShadowNode<*>>> = ArrayList()
}
