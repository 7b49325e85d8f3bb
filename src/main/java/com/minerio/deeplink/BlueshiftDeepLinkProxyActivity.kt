package com.minerio.deeplink

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.mobilecreditcards.MainActivity
import com.minerio.core.event.NwEvent
import com.minerio.core.event.postEvent

/***
 * Receives deep links opened via Blueshift notifications and forwards them,
 * either as an event to the running app or by starting MainActivity.
 */
class BlueshiftDeepLinkProxyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so this pass-through activity shows no frame and no
        // transition.
        ensureInvisibleWithNoAnimation()
        super.onCreate(savedInstanceState)

        val intent = getIntent()
        val uri = extractDeepLinkUri(intent)
        if (uri != null) {
            // A running app gets the link as an event instead of a restarted MainActivity.
            if (MainActivity.running) {
                // App is currently running, propagate the deep link
                postEvent(DeepLinkReceived(uri))
            } else {
                // App is currently not running, open and propagate the deep link
                val mainActivityIntent = Intent(this, MainActivity::class.java)
                mainActivityIntent.setData(uri)
                startActivity(mainActivityIntent)
            }
        }

        // Finishes on every path, including when no link was found, so this activity never stays
        // on the back stack.
        finish()
    }

    private fun ensureInvisibleWithNoAnimation() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        overridePendingTransition(0, 0)
    }

    private fun extractDeepLinkUri(intent: Intent): Uri? {
        val data = intent.getStringExtra(DEEP_LINK_EXTRA_NAME) ?: ""
        // Intent data wins over the extra; a missing or empty extra with no data gives null, and
        // nothing is forwarded.
        return intent.data ?: (if (data.isNotEmpty()) Uri.parse(data) else null)
    }

    /***
     * Intended for push notifications clicked on when the app is already running
     *
     * @param deepLink The deep link Uri of the push notification clicked
     */
    class DeepLinkReceived(
        val deepLink: Uri,
    ) : NwEvent

    companion object {
        private const val DEEP_LINK_EXTRA_NAME = "deep_link_url"
    }
}
