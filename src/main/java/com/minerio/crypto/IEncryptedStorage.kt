/*
 * Contract for alias-keyed encrypted map storage; create returns EncryptedStoragePostApi23 on API
 * 23 (M) or later and EncryptedStoragePreApi23 below that.
 */
package com.minerio.crypto

import android.os.Build

interface IEncryptedStorage {
    fun store(alias: String, data: Map<String, Any?>)
    fun fetch(alias: String): Map<String, Any?>?
    fun erase(alias: String)
    fun eraseAll()

    companion object {
        fun create(): IEncryptedStorage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EncryptedStoragePostApi23()
        } else {
            EncryptedStoragePreApi23()
        }
    }
}
