/*
 * Wraps one Snackbar and its show-message event, tracking whether the toast is suspended so it can
 * be faded out and back in without being dismissed; the first resume reports the show to
 * JavaScript and shows the snackbar, and dismiss resolves the event's promise with the dismiss
 * type.
 */
package com.minerio.navigation.activity

import android.view.View
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.material.snackbar.Snackbar
import com.minerio.navigation.event.JsEvent
import com.minerio.navigation.event.ShowMessageEvent
import com.minerio.navigation.ext.animateFadeIn
import com.minerio.navigation.ext.animateFadeOut
import com.minerio.navigation.schema.types.ToastMessage
import com.minerio.navigation.util.sendNavigationBridgeEvent

internal class ToastContext(
  val snackbar: Snackbar,
  var event: ShowMessageEvent
) {
  /**
   * Starts true so that the first resume() takes the show path.
   */
  var suspended: Boolean = true
  /**
   * Read once at construction, so assigning a new event later leaves it unchanged.
   */
  val visibleInModals = event.options.toastMessage.visibleInModals

  fun suspend() {
    if (!suspended) {
      animateFadeOut(snackbar.view, SHOW_HIDE_FADE_DURATION_MS, snackbar.view.alpha)
    }
    suspended = true
  }

  fun resume() {
    if (suspended) {
      // A snackbar that is not yet shown or queued is announced and shown. Otherwise it was faded
      // out earlier and fades back in from its current alpha.
      if (!snackbar.isShownOrQueued) {
        sendNavigationBridgeEvent(
          JsEvent.OnToastDidShow,
          WritableNativeMap().apply {
            putString("messageId", event.options.toastMessage.messageId)
            putString("dedupeKey", event.options.toastMessage.dedupeKey)
          }
        )
        snackbar.show()
      } else {
        animateFadeIn(snackbar.view, SHOW_HIDE_FADE_DURATION_MS, snackbar.view.alpha)
      }
    }
    suspended = false
  }

  fun dismiss(dismissType: ToastMessage.DismissType) {
    snackbar.dismiss()
    event.promise.resolve(withResult(dismissType))
  }

  companion object {
    private const val SHOW_HIDE_FADE_DURATION_MS = 100L
  }
}
