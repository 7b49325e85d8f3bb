/*
 * Lets one WebView feed each WebChromeClient callback to several clients, calling them in list
 * order with the same arguments. Void callbacks simply fan out. Boolean callbacks collect every
 * client's answer and report true if at least one client handled the event, or false for an empty
 * list. Shared objects such as JsResult, PermissionRequest, ValueCallback and QuotaUpdater reach
 * every client, so settling them is left to whichever clients act on them. The two getters that
 * return a view or a bitmap do not consult the clients and always yield null.
 */
package com.minerio.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView

/**
 * WebChromeClient which forwards each callback to all of the given clients.
 * Boolean results are true if any client returned true.
 */
class MultiplexedWebChromeClient(private val clients: List<WebChromeClient>) : WebChromeClient() {
    override fun onRequestFocus(view: WebView?) {
        clients.forEach { client -> client.onRequestFocus(view) }
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // map runs every client before any of the results is inspected; calling any directly would
        // stop at the first true and skip the remaining clients. With answers [false, true,
        // false], all three clients run and the result is true.
        return clients.map { client ->
            client.onJsAlert(view, url, message, result)
        }.any { it }
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?,
    ): Boolean {
        // Same rule as onJsAlert: every client sees the prompt, and a single true tells the
        // WebView that the clients are handling the dialog.
        return clients.map { client ->
            client.onJsPrompt(view, url, message, defaultValue, result)
        }.any { it }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        clients.forEach { client -> client.onShowCustomView(view, callback) }
    }

    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        clients.forEach { client -> client.onShowCustomView(view, requestedOrientation, callback) }
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        clients.forEach { client -> client.onGeolocationPermissionsShowPrompt(origin, callback) }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // Every client receives the same PermissionRequest object, whether or not another client
        // has already answered it.
        clients.forEach { client -> client.onPermissionRequest(request) }
    }

    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        clients.forEach { client -> client.onConsoleMessage(message, lineNumber, sourceID) }
    }

    /**
     * A true from any client marks the message as consumed; the older three-argument overload
     * above returns nothing and just fans out.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return clients.map { client ->
            client.onConsoleMessage(consoleMessage)
        }.any { it }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        clients.forEach { client -> client.onPermissionRequestCanceled(request) }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri?>?>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // Every client gets the same filePathCallback, even after an earlier client has claimed
        // the chooser by returning true.
        return clients.map { client ->
            client.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }.any { it }
    }

    override fun onReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) {
        clients.forEach { client -> client.onReceivedTouchIconUrl(view, url, precomposed) }
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        clients.forEach { client -> client.onReceivedIcon(view, icon) }
    }

    override fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?,
    ) {
        // All clients receive the same QuotaUpdater along with the unchanged size figures.
        clients.forEach { client ->
            client.onExceededDatabaseQuota(
                url,
                databaseIdentifier,
                quota,
                estimatedDatabaseSize,
                totalQuota,
                quotaUpdater,
            )
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        clients.forEach { client -> client.onReceivedTitle(view, title) }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        clients.forEach { client -> client.onProgressChanged(view, newProgress) }
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        return clients.map { client ->
            client.onJsConfirm(view, url, message, result)
        }.any { it }
    }

    override fun getVisitedHistory(callback: ValueCallback<Array<String?>?>?) {
        clients.forEach { client -> client.getVisitedHistory(callback) }
    }

    /**
     * Returns null regardless of what any client would supply.
     */
    override fun getVideoLoadingProgressView(): View? {
        return null
    }

    override fun onGeolocationPermissionsHidePrompt() {
        clients.forEach { client -> client.onGeolocationPermissionsHidePrompt() }
    }

    /**
     * Likewise returns null without asking the clients for a poster.
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        return null
    }

    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        return clients.map { client ->
            client.onJsBeforeUnload(view, url, message, result)
        }.any { it }
    }

    override fun onHideCustomView() {
        clients.forEach { client -> client.onHideCustomView() }
    }

    /**
     * Every client receives resultMsg, and a true from any of them tells the WebView that a new
     * window is being created.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        return clients.map { client ->
            client.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }.any { it }
    }

    override fun onCloseWindow(window: WebView?) {
        clients.forEach { client -> client.onCloseWindow(window) }
    }

    override fun onJsTimeout(): Boolean {
        // Takes no arguments but follows the same rule: every client is asked, and one true is
        // enough.
        return clients.map { client -> client.onJsTimeout() }.any { it }
    }
}
