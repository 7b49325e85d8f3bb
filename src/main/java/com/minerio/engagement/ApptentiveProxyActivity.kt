/*
 * Hosts the Apptentive message center inside a short-lived activity. start parks the promise and
 * custom data in companion fields and launches the activity without animation. onCreate then hands
 * both to the SDK. The promise resolves from the SDK callback, and each companion field is cleared
 * once used. The activity finishes itself on the first resume that follows a pause, which happens
 * when the user comes back from the message center.
 */
package com.minerio.engagement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.apptentive.android.sdk.Apptentive
import com.facebook.react.bridge.Promise

class ApptentiveProxyActivity : AppCompatActivity() {

    /**
     * Set on the first pause so that the next onResume knows the message center has been left.
     */
    private var hasBeenPaused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hide the status bar before the message center is shown
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        super.onCreate(savedInstanceState)
        // Reads the fields set by start. pendingCustomData is cleared right after the hand-off,
        // and pendingPromise only when the callback fires.
        Apptentive.showMessageCenter(this@ApptentiveProxyActivity, { result ->
            pendingPromise?.resolve(result)
            pendingPromise = null
        }, pendingCustomData)
        pendingCustomData = null
    }

    override fun onPause() {
        super.onPause()
        hasBeenPaused = true
    }

    override fun onResume() {
        super.onResume()
        // The resume that follows onCreate is ignored because no pause has happened yet.
        if (hasBeenPaused) {
            finish()
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        private var pendingPromise: Promise? = null
        private var pendingCustomData: Map<String, Any>? = null

        fun start(context: Context, customData: Map<String, Any>, promise: Promise) {
            // Only one request is tracked, so an earlier unsettled promise is rejected before the
            // new one replaces it.
            if (pendingPromise != null) {
                pendingPromise!!.reject(RuntimeException("timed out"))
            }

            // Only an Activity context launches the proxy. The application fallback from
            // ApptentiveModule ends in the reject branch.
            if (context is Activity) {
                pendingPromise = promise
                pendingCustomData = customData
                context.startActivity(
                    Intent(
                        context,
                        ApptentiveProxyActivity::class.java
                    )
                )
                context.overridePendingTransition(0, 0)
            } else {
                promise.reject(RuntimeException("invalid calling context"))
            }
        }
    }
}
