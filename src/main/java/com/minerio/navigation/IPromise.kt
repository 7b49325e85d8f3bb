/*
 * Extends React Native's Promise with navigation-specific members: linking to an IRoutable,
 * default and deferred Bundle results, and a parameterless resolve. Each promise carries an
 * integer id. The companion supplies an inert instance for calls where nobody awaits a result.
 */
package com.minerio.navigation

import android.os.Bundle
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.minerio.navigation.schema.calls.IRoutable

interface IPromise : Promise {

    /**
     * These four members are added on top of Promise's own resolve and reject.
     */
    fun associateWith(routable: IRoutable)
    fun setDefaultResult(result: Bundle)
    fun deferredResolve(result: Bundle)
    fun resolve()

    val id: Int

    companion object {
        /**
         * A shared no-op with id -1. Every member has an empty body, so any result or rejection
         * passed to it is discarded. It serves as the default promise for callers that do not
         * supply one.
         */
        val none: IPromise = object : IPromise {
            override val id: Int = -1
            override fun associateWith(routable: IRoutable) {}
            override fun deferredResolve(result: Bundle) {}
            override fun resolve() {}
            override fun setDefaultResult(result: Bundle) {}
            override fun reject(reason: Throwable?) {}
            override fun resolve(value: Any?) {}
            override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) {}
            override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {}
            override fun reject(code: String?, message: String?, userInfo: WritableMap) {}
            override fun reject(code: String?, userInfo: WritableMap) {}
            override fun reject(code: String?, message: String?, throwable: Throwable?) {}
            override fun reject(code: String?, message: String?) {}
            override fun reject(code: String?, throwable: Throwable?) {}
            override fun reject(message: String?) {}
            override fun reject(throwable: Throwable?, userInfo: WritableMap?) {}
        }
    }
}
