/*
 * Reports device capabilities as a WritableNativeMap holding one flag: whether Chrome's Custom
 * Tabs service could be bound. fetch computes the map once, caches it in the companion, and
 * answers each later call from the cache. The check blocks the calling thread on a latch until the
 * service connects or disconnects.
 */
package com.minerio.navigation

import android.content.ComponentName
import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.facebook.react.bridge.WritableNativeMap
import com.minerio.navigation.ext.createWritableMap
import java.util.concurrent.CountDownLatch

interface Capabilities {
    companion object {
        private const val NATIVE_WEBVIEW_AVAILABLE = "nativeWebViewAvailable"
        private const val CHROME_PACKAGE_NAME = "com.android.chrome"
        /**
         * Stays null until the first fetch; after that, fetch returns early with this result.
         */
        private var capabilities: Map<String, Any>? = null

        fun fetch(context: Context, callback: (WritableNativeMap) -> Unit) {
            capabilities?.let {
                callback(it.createWritableMap())
                return
            }

            capabilities = mutableMapOf<String, Any>().apply {
                this[NATIVE_WEBVIEW_AVAILABLE] = chromeTabsAvailable(context)
            }.also {
                callback(it.createWritableMap())
            }
        }

        private fun chromeTabsAvailable(context: Context): Boolean {
            var chromeTabsAvailable = false
            // Either callback releases the latch. The flag is written before countDown, so the
            // value read after await is visible here.
            val counter = CountDownLatch(1)

            val connection = object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                    chromeTabsAvailable = true
                    counter.countDown()
                    try {
                        // The binding only serves as a probe, so it is dropped at once and any
                        // failure is ignored.
                        context.unbindService(this)
                    } catch (e: Exception) {
                        /* just swallow it */
                    }
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    counter.countDown()
                }
            }

            // If binding is refused, the latch is skipped and false is returned.
            return if (CustomTabsClient.bindCustomTabsService(context, CHROME_PACKAGE_NAME, connection)) {
                counter.await()
                chromeTabsAvailable
            } else {
                false
            }
        }
    }
}
