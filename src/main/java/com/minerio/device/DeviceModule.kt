/*
 * Exposes device and app details to React Native in two ways: a constants map grouped under
 * "systemInfo" and a promise-based memory snapshot in whole megabytes. The locale, country and
 * tablet helpers live in the companion, so other code can call them with any Context. getConstants
 * gathers package version info, Build fields, the telephony carrier, the companion helpers and the
 * generated device id from AppSettings into one map.
 */
package com.minerio.device

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Debug
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.minerio.core.AppSettings
import com.minerio.core.reactnative.NwBaseReactModule

@ReactModule(
  name = "NWDevice",
  canOverrideExistingModule = false,
  needsEagerInit = false,
  hasConstants = true
)
class DeviceModule(context: ReactApplicationContext) : NwBaseReactModule(context) {
  companion object {
    private const val MEMORY_USAGE_KEY_USED_MANAGED = "usedManagedMemoryMb"
    private const val MEMORY_USAGE_KEY_USED_NATIVE = "usedNativeMemoryMb"
    private const val MEMORY_USAGE_KEY_TOTAL_SYSTEM = "totalSystemMemoryMb"

    /**
     * 1024 × 1024 bytes.
     */
    private const val BYTES_PER_MEGABYTE = 1_048_576

    /**
     * Joins language and country with a hyphen, for example "en" and "US" give "en-US".
     */
    fun getCurrentLanguage(context: Context): String {
      val locale = context.resources.configuration.locale

      return "${locale.language}-${locale.country}"
    }

    fun getCurrentCountry(context: Context): String {
      return context.resources.configuration.locale.country
    }

    // Screen size classes large and xlarge count as tablets.
    fun isTablet(context: Context): Boolean {
      // Masks screenLayout down to its size bits before comparing against the size constants.
      val screenLayoutSize = context.resources.configuration.screenLayout.and(Configuration.SCREENLAYOUT_SIZE_MASK)
      return screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
    }
  }

  private val settings = AppSettings(context)
  /**
   * Evaluated once at construction from the build fingerprint. The "isDevice" constant reports its
   * negation.
   */
  private val isRunningOnEmulator = Build.FINGERPRINT.contains("vbox") || Build.FINGERPRINT.contains("generic")

  override fun getName(): String = "NWDevice"

  override fun getConstants(): MutableMap<String, Any> {
    // Flags 0 ask only for the basic package info, which carries the version name and code read
    // below.
    val packageInfo =
      reactApplicationContext.packageManager.getPackageInfo(
        reactApplicationContext.packageName,
        0
      )

    // hasTopNotch is always reported as false here.
    val deviceInfoMap =
      mutableMapOf<String, Any>(
        Pair("appVersion", packageInfo.versionName),
        Pair("buildNumber", packageInfo.versionCode),
        Pair("brand", Build.BRAND),
        Pair("carrier", getCarrier()),
        Pair("deviceCountry", getCurrentCountry(reactApplicationContext)),
        Pair("deviceLocale", getCurrentLanguage(reactApplicationContext)),
        Pair("isTablet", isTablet(reactApplicationContext)),
        Pair("model", Build.MODEL),
        Pair("systemManufacturer", Build.MANUFACTURER),
        Pair("systemName", "Android"),
        Pair("systemVersion", Build.VERSION.RELEASE),
        Pair("uniqueId", settings.generatedDeviceId),
        Pair("hasTopNotch", false),
        Pair("isDevice", !isRunningOnEmulator)
      )

    // Everything sits under the single "systemInfo" key, so JS reads the values one level down.
    return mutableMapOf(
      Pair("systemInfo", deviceInfoMap)
    )
  }

  @ReactMethod
  @Suppress("MagicNumber")
  fun getCurrentMemoryUsage(promise: Promise) {
    val map = WritableNativeMap()

    map.apply {
      val memoryInfo = ActivityManager.MemoryInfo()
      val activityManager = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      activityManager.getMemoryInfo(memoryInfo)
      // The integer division truncates before the conversion. For example, 3,900,000,000 bytes is
      // about 3719.33 MB and is stored as 3719.0.
      putDouble(MEMORY_USAGE_KEY_TOTAL_SYSTEM, memoryInfo.totalMem.div(BYTES_PER_MEGABYTE).toDouble())

      val runtime = Runtime.getRuntime()
      // Heap the runtime has allocated minus the part of it still free, which is the managed
      // memory actually in use.
      val managedMemoryUsed = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MEGABYTE
      putDouble(MEMORY_USAGE_KEY_USED_MANAGED, managedMemoryUsed.toDouble())

      val nativeHeapSize = Debug.getNativeHeapSize()
      val nativeHeapFreeSize = Debug.getNativeHeapFreeSize()
      // Native heap in use, computed the same way from the native heap size and free size.
      val nativeMemoryUsed = (nativeHeapSize - nativeHeapFreeSize) / BYTES_PER_MEGABYTE
      putDouble(MEMORY_USAGE_KEY_USED_NATIVE, nativeMemoryUsed.toDouble())
    }

    promise.resolve(map)
  }

  /**
   * The safe cast and elvis operator yield "UNKNOWN" when no TelephonyManager is returned.
   */
  private fun getCarrier(): String {
    val telephonyManager = reactApplicationContext.getSystemService(
      Context.TELEPHONY_SERVICE
    ) as? TelephonyManager

    return telephonyManager?.networkOperatorName ?: "UNKNOWN"
  }
}
