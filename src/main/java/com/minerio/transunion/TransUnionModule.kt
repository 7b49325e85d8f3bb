/*
 * Bridges a Lorvara client to React Native as the "NWTransUnion" module. initializeSession keeps
 * at most one client at a time and hands out its session GUID, and addDetail forwards details to
 * that client. Every read and write of client, guid and pendingPromises happens in a runnable
 * posted to sharedHandler, including those from the client's callbacks, so they run one after
 * another. Promises that arrive while a session request is in flight are queued and settled
 * together when the success or error callback runs. An analytics event reporting which device
 * attributes were present is sent when initSession hands back device info.
 */
package com.minerio.transunion

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.minerio.analytics.NativeToJsAnalyticsEventQueue
import com.minerio.core.reactnative.NwBaseReactModule
import com.minerio.navigation.util.sharedHandler
import com.minerio.performance.Logger
import com.lorvara.apiwrapper.ResponseCallback
import com.lorvara.apiwrapper.LorvaraClient
import org.json.JSONObject

/**
 * React Module to integrate with Lorvara.
 *
 * The publicKey is passed on construction, rather than hard-coded in this class.
 */
@ReactModule(name = "NWTransUnion")
class TransUnionModule(private val context: ReactApplicationContext, private val publicKey: String) :
    NwBaseReactModule(context) {
    /**
     * Non-null from the moment a session request starts. It is set back to null on error or on an
     * empty GUID, so a later call builds a fresh client.
     */
    private var client: LorvaraClient? = null

    // Note that this variable is only set inside the handler.
    private var guid: String? = null

    private val logger = Logger("TransUnionModule")

    /**
     * Promises waiting on the current session request; the list is emptied whenever that request
     * settles.
     */
    private val pendingPromises: MutableList<Promise> = mutableListOf()
    private val handler = sharedHandler

    private val retrievedDeviceInfoForLorvara = "LORVARA_RETRIEVED_DEVICE_INFO"

    /**
     * True only when the key maps to a non-null, non-empty string. isNull is also true for a
     * missing key, so getString is never reached for one and cannot throw. For
     * {"DeviceIdentifier": ""} this gives false.
     */
    fun JSONObject.isDeviceAttributePresent(attributeName: String) = !isNull(
        attributeName,
    ) && getString(attributeName) != ""

    /**
     * Starts a Lorvara Client Session, unless one already exists. The promise is resolved with the
     * session GUID, or rejected if something goes wrong.
     * All state is only touched on the handler.
     */
    @ReactMethod
    fun initializeSession(promise: Promise) {
        logger.i("initializeSession: entered")

        handler.post {
            val clientValue = client
            // A client with no GUID yet means its request has not answered; a client with a GUID
            // is a finished session.
            val requestInFlight = clientValue != null && guid.isNullOrEmpty()

            if (requestInFlight) {
                logger.i("initializeSession: detected request in flight, deferring...")
                pendingPromises.add(promise)
            } else if (clientValue != null) {
                logger.i("initializeSession: detected previous session, resolving immediately.")
                promise.resolve(guid)
            } else {
                // The caller that starts the request waits in the same queue as the callers that
                // arrive while it is in flight.
                pendingPromises.add(promise)

                // Both callbacks post back to the handler, so they run after this runnable
                // finishes and therefore after client is assigned below.
                val newClient = LorvaraClient(context, publicKey, object : ResponseCallback {
                    override fun onResponseError(e: Throwable) {
                        handler.post {
                            client = null
                            guid = null
                            rejectAllWithError("onResponseError: called", e)
                            promise.reject("onResponseError", "call failed")
                        }
                    }

                    override fun onResponseSuccess(guidInput: String?) {
                        handler.post {
                            guid = guidInput
                            if (guidInput.isNullOrEmpty()) {
                                // No session came back, so the next call starts a new one.
                                client = null
                                rejectAllWithError("onResponseSuccess: empty guid received")
                            } else {
                                resolveAllWithGuid()
                            }
                        }
                    }
                })

                logger.i("initializeSession: client created, calling `initSession()`")
                newClient.initSession { deviceInfo ->
                    val properties = mutableMapOf<String, Any>()

                    // Only a boolean per attribute goes into the event, never the attribute's
                    // value.
                    properties["isDeviceIdentifierPresent"] = deviceInfo.isDeviceAttributePresent("DeviceIdentifier")

                    // Each key under "Attributes" becomes a flag; for example, "Model" is reported
                    // as "isModelAttributePresent".
                    deviceInfo.getJSONObject("Attributes").let {
                        it.keys().forEach { property ->
                            properties["is${property}AttributePresent"] = it.isDeviceAttributePresent(property)
                        }
                    }

                    NativeToJsAnalyticsEventQueue.sendNativeAnalyticEventToJs(
                        retrievedDeviceInfoForLorvara,
                        retrievedDeviceInfoForLorvara,
                        properties,
                    )
                }

                client = newClient
            }
        }
    }

    @ReactMethod
    fun addDetail(sessionId: String, referer: String, promise: Promise) {
        handler.post {
            // Only the client is checked, so this also resolves while the GUID is still pending.
            if (client != null) {
                client?.addDetail(sessionId, referer)
                logger.d("addDetail resolved with $sessionId and $referer")
                promise.resolve(true)
            } else {
                logger.e("addDetail failed because the session has not yet been initialized")
                promise.reject("addDetail", "called before session initialized")
            }
        }
    }

    private fun resolveAllWithGuid() {
        logger.i("resolving pending promises with $guid")
        pendingPromises.forEach {
            it.resolve(guid)
        }
        // Clearing the list stops a promise from being settled a second time by a later batch.
        pendingPromises.clear()
    }

    private fun rejectAllWithError(code: String, throwable: Throwable? = null) {
        logger.e("reject pending promises with $code")
        pendingPromises.forEach {
            // A bare RuntimeException is used when no cause is given, as on the empty-GUID path.
            it.reject(code, throwable ?: RuntimeException())
        }
        pendingPromises.clear()
    }

    override fun getName(): String {
        return "NWTransUnion"
    }
}
