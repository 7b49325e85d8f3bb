package com.minerio.deeplink

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.minerio.analytics.NativeToJsAnalyticsEventQueue
import com.minerio.core.reactnative.NwBaseReactModule
import com.minerio.io.copyToAndClose
import com.minerio.navigation.util.sharedHandler
import com.minerio.performance.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@ReactModule(name = DeepLinkModule.NAME)
internal class DeepLinkModule(reactApplicationContext: ReactApplicationContext) :
    NwBaseReactModule(reactApplicationContext) {

    private val log = Logger("NwDeepLinkModule")
    private val nativeBlueshiftPushClickedEventPath = "NOTIFICATIONS.BLUESHIFT_PUSH_OPENED"

    init {
        // Each new module instance marks JS as not ready until register() is called. Router calls
        // are skipped while initialize() has not run.
        deepLinkRouter?.setJsIsReady(false)
    }

    /**
     * Called by JS to indicate that it is ready to receive deep link events.
     */
    @ReactMethod
    fun register() {
        deepLinkRouter?.setJsIsReady(true)
    }

    /**
     * Try to route the given Uri. May or may not send an event to JavaScript.
     * @param uriString The Uri to route.
     * @param callback A function that takes a boolean parameter indicating
     * whether the deep link was handled.
     */
    @ReactMethod
    fun route(uriString: String?, callback: Callback) {
        var handled = false
        if (uriString != null) {
            val uri = Uri.parse(uriString)
            handled = deepLinkRouter?.route(uri) ?: false
        }

        // The callback is always invoked exactly once. It gets false for a null string or an
        // uninitialized router.
        callback.invoke(handled)
    }

    /**
     * Open a given uri natively.
     * @param uri The uri to open.
     * @param promise Resolves to true on success, rejects on failure.
     */
    @ReactMethod
    fun openNatively(uri: String?, promise: Promise) {
        val success: (Uri) -> Unit = { finalUri ->
            sharedHandler.post {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, finalUri)
                    val currentActivity = reactApplicationContext.currentActivity
                    val context = currentActivity ?: reactApplicationContext.applicationContext
                    // Lets the viewer read FileProvider content URIs produced by
                    // downloadAsTempFile.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (context !is Activity) {
                        // Starting an activity from a non-Activity context requires a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    promise.resolve(true)
                } catch (ex: Exception) {
                    if (ex is ActivityNotFoundException) {
                        promise.reject(Exception("no handler found for $finalUri"))
                    } else {
                        promise.reject(Exception("unknown failure starting viewer"))
                    }
                }
            }
        }

        if (uri == null) {
            promise.reject(Exception("null uri specified"))
            return
        }

        try {
            val parsedUri = Uri.parse(uri)
            if (parsedUri == null) {
                promise.reject(Exception("unable to parse uri"))
                return
            }

            // Only attempt to download http resources, otherwise start an activity with the parsed uri.
            if (parsedUri.scheme?.startsWith("http") != false) {
                downloadAsTempFile(uri, promise, success)
            } else {
                success(parsedUri)
            }
        } catch (ex: Exception) {
            // Only IOException, from temp file creation, gets its own message. Every other failure
            // is reported as a parse error.
            if (ex is IOException) {
                promise.reject(Exception("failed to create a temp file"))
            } else {
                promise.reject(Exception("unable to parse uri"))
            }
        }
    }

    /**
     * Opens the system notification settings for this app.
     */
    @ReactMethod
    fun openNotificationSettings() {
        if (reactApplicationContext != null) {
            val intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            // Below API 26 the settings screen reads the package and uid from these literal extra
            // keys; from 26 it uses EXTRA_APP_PACKAGE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intent.putExtra("app_package", reactApplicationContext.packageName)
                intent.putExtra("app_uid", reactApplicationContext.applicationInfo?.uid as Serializable?)
            } else {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextCompat.startActivity(reactApplicationContext, intent, null)
        }
    }

    /**
     * Opens the system app details settings for this app.
     */
    @ReactMethod
    fun openAppSettings() {
        if (reactApplicationContext != null) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // A "package:" URI selects this app's details page.
            intent.data = Uri.fromParts("package", reactApplicationContext.packageName, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextCompat.startActivity(reactApplicationContext, intent, null)
        }
    }

    /**
     * Called by DeepLinkActivity to route an intent.
     * @param activity The associated activity.
     * @param uri The Uri to route.
     * @param deepLinkType The type of deep link.
     */
    fun route(activity: Activity, uri: Uri?, deepLinkType: DeepLinkType) {
        uri?.let {
            log.d("DeepLinkModule route(): calling deepLinkRouter.route() for $uri")
            // Only push opens are reported to analytics.
            if (deepLinkType == DeepLinkType.Push) {
                logPushOpened(uri)
            }
            deepLinkRouter?.route(uri, activity)
        }
    }

    private fun logPushOpened(uri: Uri?) {
        NativeToJsAnalyticsEventQueue.sendNativeAnalyticEventToJs(
            nativeBlueshiftPushClickedEventPath,
            nativeBlueshiftPushClickedEventPath,
            mapOf("deeplink" to uri?.toString()),
        )
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // No-op: required by the React Native event emitter.
    }

    @ReactMethod
    fun removeListener(id: Int) {
        // No-op: required by the React Native event emitter.
    }

    @Throws(IOException::class)
    private fun downloadAsTempFile(source: String, promise: Promise, success: (Uri) -> Unit) {
        // The extension is looked for in the file name, the URL's last path segment.
        val fileName = Uri.parse(source).lastPathSegment ?: ""
        val lastIndexOfPeriod = fileName.lastIndexOf('.')

        // we need to pass in a file extension, so we're going to go ahead and grab it if it exists
        val extension = if (lastIndexOfPeriod >= 0) fileName.substring(lastIndexOfPeriod) else ""

        val tempTransactionAttachmentFile = File.createTempFile(
            (Int.MAX_VALUE.toLong() + source.hashCode()).toString(),
            extension,
            reactApplicationContext.externalCacheDir,
        )
        // Deletion is only requested for VM exit, so the file stays readable by the viewer while
        // the process lives.
        tempTransactionAttachmentFile.deleteOnExit()

        val request = Request.Builder()
            .url(source)
            .build()

        // The call is asynchronous, and the promise is settled only in these callbacks. Errors
        // here never reach openNatively's catch.
        FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                promise.reject(Exception("failed to download file"))
            }

            override fun onResponse(call: Call, response: Response) {
                // Any response carrying a body is saved, whatever its status code.
                val stream = response.body?.byteStream()

                if (stream != null) {
                    try {
                        val fileOutputStream = FileOutputStream(tempTransactionAttachmentFile)
                        stream.copyToAndClose(fileOutputStream)
                        // Requires initialize() to have set fileProviderAuthority, and that
                        // provider must expose externalCacheDir.
                        val fileUri = FileProvider.getUriForFile(
                            reactApplicationContext,
                            fileProviderAuthority,
                            tempTransactionAttachmentFile,
                        )
                        success(fileUri)
                    } catch (ex: IOException) {
                        promise.reject(Exception("failed to copy response to output"))
                    }
                } else {
                    promise.reject(Exception("invalid input stream in response"))
                }
            }
        })
    }

    enum class DeepLinkType {
        Push,
        Other,
    }

    companion object {
        const val NAME = "NWDeepLink"
        lateinit var fileProviderAuthority: String

        /**
         * One client is shared by all module instances, so its connection pool and threads are
         * reused.
         */
        private val httpClient = OkHttpClient()
        /**
         * Stays null until initialize(). Until then route() reports false and register() does
         * nothing.
         */
        private var deepLinkRouter: DeepLinkRouter? = null

        /**
         * Initialize the deep link module. Required.
         * @param app The application context.
         */
        @Synchronized
        fun initialize(
            app: Application,
            fileProviderAuthority: String,
            appsFlyerKey: String,
            appsFlyerDebug: Boolean,
        ) {
            // initialize() may run only once per process. @Synchronized keeps two concurrent first
            // calls from both creating a router.
            if (null != deepLinkRouter) {
                throw RuntimeException("initialize() already called!")
            }

            this.deepLinkRouter = DeepLinkRouter(app, appsFlyerKey, appsFlyerDebug)
            this.fileProviderAuthority = fileProviderAuthority
        }
    }
}
