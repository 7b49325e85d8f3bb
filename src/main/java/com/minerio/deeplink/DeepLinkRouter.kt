package com.minerio.deeplink

import android.app.Activity
import android.app.Application
import android.net.Uri
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.minerio.analytics.AppsFlyerModule
import com.minerio.analytics.NativeToJsAnalyticsEventQueue
import com.minerio.core.event.emitJsEvent
import com.minerio.core.net.queryParamsToMap

/**
 * Sends deep links to JavaScript as [EVENT_DEEP_LINK]; links that come before JavaScript has
 * registered wait and go once it has. It also starts AppsFlyer with the app's key and takes its
 * attribution and deep-link data: UTM parameters in them become [UtmData.current] and are
 * reported to JavaScript, and everything is kept in AppsFlyerModule's debug records.
 */
internal class DeepLinkRouter(app: Application, appsFlyerKey: String, appsFlyerDebug: Boolean) {
    private val pendingLinks = mutableListOf<Uri>()
    private var jsIsReady = false

    private val conversionListener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
            AppsFlyerModule.addAttributionData(conversionData)
            onUtmData(UtmData.from(conversionData))
            NativeToJsAnalyticsEventQueue.sendSessionStartAnalyticEventToJs(UtmData.current)
        }

        override fun onConversionDataFail(errorMessage: String) = AppsFlyerModule.addDebugMessage(errorMessage)

        /**
         * The data of a deep link that opened the app: its parameters, and the link itself, whose
         * query may carry UTM parameters too.
         */
        override fun onAppOpenAttribution(attributionData: Map<String, String>) {
            AppsFlyerModule.addAttributionData(attributionData)
            val link = attributionData[KEY_LINK]?.let(Uri::parse)
            onUtmData(UtmData.from(attributionData + (link?.queryParamsToMap() ?: emptyMap())))
        }

        override fun onAttributionFailure(errorMessage: String) = AppsFlyerModule.addDebugMessage(errorMessage)
    }

    init {
        AppsFlyerLib.getInstance().apply {
            setDebugLog(appsFlyerDebug)
            init(appsFlyerKey, conversionListener, app)
            start(app)
        }
    }

    private fun onUtmData(utmData: UtmData) {
        if (!utmData.isEmpty()) {
            UtmData.current = utmData
            NativeToJsAnalyticsEventQueue.sendUtmReceivedAnalyticEventToJs(utmData)
        }
    }

    @Synchronized
    fun setJsIsReady(ready: Boolean) {
        jsIsReady = ready
        if (ready) {
            pendingLinks.toList().also { pendingLinks.clear() }.forEach(::send)
        }
    }

    /**
     * Returns true when the link went to JavaScript, false when it waits for JavaScript to
     * register.
     */
    @Synchronized
    fun route(uri: Uri): Boolean {
        if (!jsIsReady) {
            pendingLinks.add(uri)
            AppsFlyerModule.addDeferredDeepLink(uri)
            return false
        }
        send(uri)
        return true
    }

    /**
     * A link that an activity received (a notification tap, an intent) goes the same way.
     */
    fun route(uri: Uri, activity: Activity) = route(uri)

    private fun send(uri: Uri) {
        AppsFlyerModule.addRoutedDeepLink(uri)
        emitJsEvent(EVENT_DEEP_LINK, mapOf(KEY_URI to uri.toString()))
    }

    companion object {
        const val EVENT_DEEP_LINK = "DEEP_LINK_RECEIVED"
        private const val KEY_URI = "uri"
        private const val KEY_LINK = "link"
    }
}
