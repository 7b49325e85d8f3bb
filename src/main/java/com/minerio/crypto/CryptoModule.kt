/*
 * Each bridge method wraps one storage call in settle. settle runs it synchronously on the calling
 * thread, then resolves the promise with its result or rejects it with whatever it throws.
 */
package com.minerio.crypto

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.minerio.ModuleNames
import com.minerio.core.reactnative.NwBaseReactModule
import com.minerio.core.reactnative.createWritableMap
import com.minerio.core.reactnative.toMap

/**
 * JavaScript's access to the encrypted storage: a map kept under an alias.
 */
@ReactModule(name = ModuleNames.NWCrypto)
class CryptoModule(reactContext: ReactApplicationContext) : NwBaseReactModule(reactContext) {
    private val storage = IEncryptedStorage.create()

    override fun getName() = ModuleNames.NWCrypto

    /**
     * The map goes through toMap, so numeric values are stored as Double.
     */
    @ReactMethod
    fun store(alias: String, data: ReadableMap, promise: Promise) = settle(promise) { storage.store(alias, data.toMap()) }

    /**
     * Resolves null when nothing is stored under the alias.
     */
    @ReactMethod
    fun fetch(alias: String, promise: Promise) = settle(promise) { storage.fetch(alias)?.let(::createWritableMap) }

    @ReactMethod
    fun erase(alias: String, promise: Promise) = settle(promise) { storage.erase(alias) }

    @ReactMethod
    fun eraseAll(promise: Promise) = settle(promise) { storage.eraseAll() }

    private fun settle(promise: Promise, action: () -> Any?) {
        try {
            // Calls that return nothing give Unit, which becomes a null resolution, so store,
            // erase and eraseAll resolve null.
            promise.resolve(action().takeUnless { it == Unit })
        } catch (e: Exception) {
            promise.reject(e)
        }
    }
}
