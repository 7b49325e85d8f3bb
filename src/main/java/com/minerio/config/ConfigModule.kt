/*
 * Exposes each declared field of the app's BuildConfig class to JavaScript as constants of the
 * "NWConfig" React Native module. The package that holds BuildConfig is read from a string
 * resource named build_config_package, and the application package name is used when that lookup
 * throws.
 */
package com.minerio.config

import android.content.res.Resources
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.minerio.core.reactnative.NwBaseReactModule
import com.minerio.performance.Logger

@ReactModule(name = "NWConfig")
class ConfigModule(reactContext: ReactApplicationContext) : NwBaseReactModule(reactContext) {
    private val logger = Logger("NWConfig")

    override fun getConstants(): Map<String, Any?> {
        val map = HashMap<String, Any>()
        val applicationContext = reactApplicationContext
        // getIdentifier returns 0 when the resource is absent, and getString(0) then throws the
        // NotFoundException caught below.
        val resourceId =
            applicationContext.resources.getIdentifier("build_config_package", "string", applicationContext.packageName)
        val configPackage = try {
            applicationContext.getString(resourceId)
        } catch (ignored: Resources.NotFoundException) {
            applicationContext.packageName
        }
        val buildConfig = Class.forName("$configPackage.BuildConfig")
        val fields = buildConfig.declaredFields
        for (field in fields) {
            try {
                // A null receiver reads the static value, and a field that denies access is logged
                // and left out of the map.
                map[field.name] = field[null]
            } catch (ignored: IllegalAccessException) {
                logger.d("Could not access BuildConfig field ${field.name}")
            }
        }

        return map
    }

    override fun getName(): String {
        return "NWConfig"
    }
}
