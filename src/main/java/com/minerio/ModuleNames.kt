/*
 * Holds the module name strings under which the native modules register with the React Native
 * bridge, so the JavaScript side can look them up by name. A constant's name and its value can
 * differ, as NWAndroidAppState and TransUnionModule show, so match on the value.
 */
package com.minerio

object ModuleNames {
    const val NWAmplitude: String = "NWAmplitude"
    const val NWAndroidAppState: String = "NWAndroidAppStateModule"
    const val NWAppLock: String = "NWAppLock"
    const val NWAppsFlyer: String = "NWAppsFlyer"
    const val NWApptentive: String = "NWApptentive"
    const val NWConfig: String = "NWConfig"
    const val NWCore: String = "NWCore"
    const val NWCrypto: String = "NWCrypto"
    const val NWDebug: String = "NWDebug"
    const val NWDeepLink: String = "NWDeepLink"
    const val NWDevice: String = "NWDevice"
    const val NWGoogleSignIn: String = "NWGoogleSignIn"
    const val NWHaptics: String = "NWHaptics"
    const val NWHttpClient: String = "NWHttpClient"
    const val NWNotification: String = "NWNotification"
    const val NWSupport: String = "NWSupport"
    const val NWWindowUtils: String = "NWWindowUtils"
    const val TransUnionModule: String = "NWTransUnion"
}
