/*
 * Keeps each alias's map as AES-GCM ciphertext. store gets or creates the alias's keystore key,
 * encrypts the map's JSON, and saves the IV and the ciphertext in EncryptorStore under the alias.
 * fetch needs all three (the blob, the IV and the key) and returns null if any is missing.
 */
package com.minerio.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.github.salomonbrys.kotson.fromJson
import com.minerio.core.collections.MapOfStringToAny
import com.minerio.core.serialization.GsonFactory
import java.security.Key
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

/**
 * Runs the whole of [data] through the initialised cipher.
 */
internal fun process(cipher: Cipher, data: ByteArray): ByteArray = cipher.doFinal(data)

/**
 * Encrypted storage from API 23 on: each alias's map is kept as JSON encrypted with AES-GCM, under
 * an AES key that the Android keystore generates and keeps for that alias.
 */
class EncryptedStoragePostApi23 : IEncryptedStorage {

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_MODE = "AES/GCM/NoPadding"
        private const val DATA_BLOB = "data_blob"
        private const val IV = "iv"
        /**
         * A 128-bit tag makes each ciphertext 16 bytes longer than its JSON.
         */
        private const val TAG_LENGTH_BITS = 128
    }

    private val localStore = EncryptorStore()

    override fun store(alias: String, data: Map<String, Any?>) {
        val cipher = Cipher.getInstance(AES_MODE)
        // No IV is passed, so the cipher picks a fresh one for every store. It must be saved,
        // because decryption needs the same one.
        cipher.init(Cipher.ENCRYPT_MODE, getKey(alias))
        localStore.put(alias, IV, cipher.iv)
        localStore.put(alias, DATA_BLOB, process(cipher, GsonFactory.newInstance().toJson(data).toByteArray()))
    }

    override fun fetch(alias: String): Map<String, Any?>? {
        val encrypted = localStore.get(alias, DATA_BLOB)?.takeIf { it.isNotEmpty() } ?: return null
        val iv = localStore.get(alias, IV) ?: return null
        val key = keyStore().getKey(alias, null) ?: return null
        val cipher = Cipher.getInstance(AES_MODE)
        // GCM checks the tag during process. A blob that does not match its IV or key makes
        // decryption throw instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH_BITS, iv))
        return GsonFactory.newInstance().fromJson<MapOfStringToAny>(String(process(cipher, encrypted)))
    }

    /**
     * The alias's data goes with its key, so fetch finds nothing.
     */
    override fun erase(alias: String) {
        localStore.remove(alias, DATA_BLOB)
        localStore.remove(alias, IV)
        keyStore().deleteEntry(alias)
    }

    override fun eraseAll() {
        // Only the local store is cleared. Keystore keys stay, and a later store for an alias
        // reuses its key.
        localStore.removeAll()
    }

    // load(null) must run before the Android keystore can be read.
    private fun keyStore() = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    // An existing key is reused. Otherwise one is generated for both encryption and decryption,
    // limited to GCM without padding to match AES_MODE.
    private fun getKey(alias: String): Key = keyStore().getKey(alias, null)
        ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
            init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            generateKey()
        }
}
