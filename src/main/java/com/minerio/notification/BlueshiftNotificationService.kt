/*
 * Sets up the Blueshift SDK with the app's generated device id, then reacts to user-info changes
 * by fetching a signed identity or turning push off. start() registers for events and initializes
 * Blueshift, so it has to run before any events arrive. For a non-blank email,
 * identifyBlueshiftUser enqueues an OkHttp request through the Firebase performance wrapper. The
 * callback parses the reply into RawEventSignature and, when there is no error, enables push,
 * stores the email and identifies the user with the signature map. A blank email disables push
 * instead.
 */
package com.minerio.notification

import android.content.Context

import com.blueshift.Blueshift
import com.blueshift.BlueshiftAppPreferences
import com.blueshift.model.Configuration
import com.blueshift.model.UserInfo
import com.facebook.react.modules.network.OkHttpClientProvider
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.minerio.core.AppSettings
import com.minerio.core.event.IEventConsumer
import com.minerio.core.event.NwEvent
import com.minerio.core.event.registerForEvents
import com.minerio.performance.Logger
import com.minerio.user.UserInfoChangedEvent

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * These key names serve both as JSON keys in BlueshiftEventSignature and as keys of the attribute
 * map passed to identifyUserByCustomerId; bsTimestamp is used only in that map.
 */
const val bsCustomerId = "customer_id"
const val bsEventSignature = "event_signature"
const val bsTimestamp = "timestamp"
const val bsVerificationKey = "verification_key"

class BlueshiftNotificationService(
    private val context: Context,
    private val apiKey: String,
    private val eventSignatureUrl: String,
    private val notificationIcon: Int,
    private val callerClientId: String
) : INotificationService, IEventConsumer {
    private val logger = Logger("BlueshiftNotificationService")
    private val settings = AppSettings(context)
    /**
     * The client comes from React Native's OkHttpClientProvider, so signature requests use the
     * same client setup as the JS side.
     */
    private val httpClient: OkHttpClient = OkHttpClientProvider.createClient()
    /**
     * Set from each event's userId in identifyBlueshiftUser; reading it before the first event
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var identityId: String

    override fun start() {
        registerForEvents()
        val configuration =
            Configuration().apply {
                setAppIcon(notificationIcon)
                setApiKey(this@BlueshiftNotificationService.apiKey)
                // With the CUSTOM source, Blueshift uses the id given on the next line, which is
                // the same value sent as the X-Cookie-Id header.
                setDeviceIdSource(Blueshift.DeviceIdSource.CUSTOM)
                setCustomDeviceId(settings.generatedDeviceId)
                setDefaultNotificationChannelId("app_channel_id_default")
                setDefaultNotificationChannelName("app_channel_name_default")
                setDefaultNotificationChannelDescription("app_channel_description_default")
            }
        Blueshift.getInstance(context).initialize(configuration)
        logger.i("Blueshift initialized")
    }

    /**
     * MAIN_ORDERED delivers on the main thread in posting order, even when the post comes from the
     * main thread; every NwEvent other than UserInfoChangedEvent is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: NwEvent) {
        if (event is UserInfoChangedEvent) {
            identifyBlueshiftUser(event)
        }
    }

    private fun onEventSignatureResponse(
        response: Response,
        event: UserInfoChangedEvent
    ) {
        // This runs on OkHttp's callback thread, not the main thread.
        val source = response.body
        if (source == null) {
            logger.e("Blueshift event signature response is null")
            return
        }
        val appPreferences: BlueshiftAppPreferences = BlueshiftAppPreferences.getInstance(context)
        // The HTTP status is never checked, so only the parsed error field decides which branch
        // runs.
        val result = Gson().fromJson(source.string(), RawEventSignature::class.java)
        if (result.error == null) {
            val blueshift = Blueshift.getInstance(context)
            appPreferences.setEnablePush(true)
            appPreferences.save(context)
            UserInfo.getInstance(context).apply {
                setEmail(event.emailAddress)
                save(context)
            }
            // The timestamp is the local clock in milliseconds at the moment of identification,
            // sent next to the server's key and signature.
            blueshift.identifyUserByCustomerId(
                result.data.customerId,
                hashMapOf(
                    bsVerificationKey to result.data.verificationKey,
                    bsEventSignature to result.data.eventSignature,
                    bsTimestamp to System.currentTimeMillis()
                ),
                false
            )
            logger.i("Registering for Blueshift push notifications")
        } else {
            logger.e(
                result.error.toString()
            )
        }
    }

    /**
     * Failure only logs, so the push preference keeps whatever value it had before.
     */
    private fun onEventSignatureFailure(e: IOException) {
        logger.e("Could not fetch event signature ${e.stackTraceToString()}")
    }

    private fun identifyBlueshiftUser(event: UserInfoChangedEvent) {
        // The builder's default method is GET; the two headers identify the caller and this device
        // to the signature endpoint.
        val request =
            Request
                .Builder()
                .url(eventSignatureUrl)
                .addHeader("X-Caller-Client-Id", callerClientId)
                .addHeader("X-Cookie-Id", settings.generatedDeviceId)
                .build()
        val appPreferences: BlueshiftAppPreferences =
            BlueshiftAppPreferences.getInstance(context).apply {
                identityId = event.userId
                Blueshift.getInstance(context)
                if (event.emailAddress.isNotBlank()) {
                    FirebasePerfOkHttpClient
                        .enqueue(
                            httpClient.newCall(request),
                            object : Callback {
                                override fun onResponse(
                                    call: Call,
                                    response: Response
                                ) {
                                    onEventSignatureResponse(response, event)
                                }

                                override fun onFailure(
                                    call: Call,
                                    e: IOException
                                ) {
                                    onEventSignatureFailure(e)
                                }
                            }
                        )
                } else {
                    setEnablePush(false)
                    logger.i("Disabling Blueshift push notifications")
                }
            }
        // This save runs right after the request is enqueued, before any reply arrives; on
        // success, onEventSignatureResponse saves again after enabling push.
        appPreferences.save(context)
    }
}
