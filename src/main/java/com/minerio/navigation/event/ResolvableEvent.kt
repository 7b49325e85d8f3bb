/*
 * Wraps a promise so that it is settled at most once, because resolve and reject both check and
 * then set handled. autoReject schedules a fallback reject with the given reason. That reject
 * fires only if neither resolve nor reject has run and cancelAutoReject was not called before the
 * delay ends.
 */
package com.minerio.navigation.event

import android.os.Bundle
import android.os.Handler
import com.minerio.navigation.IPromise
import com.minerio.navigation.ext.toWritableNativeMap
import com.minerio.navigation.util.NavigationException

abstract class ResolvableEvent(
    val promise: IPromise
) : NavigationEvent() {
    private var handled = false
    private var cancelAutoReject = false

    fun resolve(options: Bundle = Bundle()) {
        if (!handled) {
            handled = true
            promise.resolve(options.toWritableNativeMap())
        }
    }

    fun reject(reason: String = "") {
        if (!handled) {
            handled = true
            promise.reject(NavigationException(reason))
        }
    }

    fun <T> autoReject(handler: Handler, delay: Long = 0L, reason: String = "timeout"): T {
        // Because of the outer post, the delay starts when the handler's queue reaches this task,
        // not at the moment autoReject is called.
        handler.post {
            handler.postDelayed({
                if (!handled && !cancelAutoReject) reject(reason)
            }, delay)
        }
        // The unchecked cast lets callers chain autoReject onto a constructed subclass. If T is
        // the wrong type, the failure shows up where the caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    fun cancelAutoReject() {
        cancelAutoReject = true
    }
}
