/*
 * Persists string-keyed maps encrypted per alias: store turns the map into JSON, encrypts it with
 * the alias's AES key and saves the bytes through EncryptorStore, and fetch reverses those steps.
 * The AES key is 16 random bytes, made on the first encrypt for an alias and kept only in
 * RSA-wrapped form beside the data. The RSA pair sits in the Android Keystore under the same alias
 * and is generated on first use. The Keystore entry and the stored wrapped key must stay paired,
 * or old data cannot be opened.
 */
package com.minerio.crypto

import android.security.KeyPairGeneratorSpec
import com.github.salomonbrys.kotson.fromJson
import com.minerio.core.collections.MapOfStringToAny
import com.minerio.core.serialization.GsonFactory
import com.minerio.core.util.calendarNow
import com.minerio.navigation.NavigationApplication
import java.math.BigInteger
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class EncryptedStoragePreApi23 : IEncryptedStorage {

    companion object {
        private const val AES_MODE = "AES/ECB/PKCS7Padding"
        private const val RSA_MODE = "RSA/ECB/PKCS1Padding"
        private const val ALGORITHM_AES = "AES"
        private const val ALGORITHM_RSA = "RSA"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val DATA_BLOB = "data_blob"
        private const val AES_KEY = "aes_key"
        private const val PROVIDER_BC = "BC"
        private const val PROVIDER_ANDROID_OPENSSL = "AndroidOpenSSL"
    }

    private val localStore = EncryptorStore()

    override fun store(alias: String, data: Map<String, Any?>) {

        val decrypted = GsonFactory.newInstance().toJson(data)

        val encrypted = encrypt(alias, decrypted)
        localStore.put(alias, DATA_BLOB, encrypted)
    }

    override fun fetch(alias: String): Map<String, Any?>? {
        val encrypted = localStore.get(alias, DATA_BLOB)
        // A missing or empty blob yields null without touching any key.
        if (encrypted?.isNotEmpty() == true) {
            val decrypted = decrypt(alias, encrypted)
            return GsonFactory.newInstance().fromJson<MapOfStringToAny>(decrypted)
        }

        return null
    }

    /**
     * The data blob goes with the wrapped AES key, so a later fetch finds nothing and returns null.
     */
    override fun erase(alias: String) {
        localStore.remove(alias, DATA_BLOB)
        localStore.remove(alias, AES_KEY)
    }

    /**
     * Clears the stored rows for every alias at once; the Android Keystore RSA entries are left in
     * place.
     */
    override fun eraseAll() {
        localStore.removeAll()
    }

    private fun encrypt(alias: String, decryptedString: String): ByteArray {
        // Kotlin encodes the text as UTF-8 here, and decrypt rebuilds it with the same charset.
        val decrypted = decryptedString.toByteArray()

        val cipher = Cipher.getInstance(AES_MODE, PROVIDER_BC)
        // With the default createIfMissing, the first store for an alias creates and saves a
        // wrapped AES key before encrypting.
        val key = getKey(alias)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return process(cipher, decrypted)
    }

    private fun decrypt(alias: String, encryptedBytes: ByteArray): String {
        // No new key is made here, because a fresh key could never open a blob written under an
        // earlier one.
        val key = getKey(alias, false) ?: throw IllegalStateException("Decrypt error: unable to decrypt")
        val cipher = Cipher.getInstance(AES_MODE, PROVIDER_BC)
        cipher.init(Cipher.DECRYPT_MODE, key)
        val decrypted = process(cipher, encryptedBytes)
        return String(decrypted)
    }

    // Get AES key from store, possibly generating new one
    private fun getKey(alias: String, createIfMissing: Boolean = true): Key? {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)

        // This is an AES key encrypted with RSA
        val keyAesWrapped = localStore.get(alias, AES_KEY)

        // Unwrap returns non-null bytes, so the create branch runs only when no wrapped key is
        // stored; a failing unwrap throws instead of falling through.
        val keyAesBytes: ByteArray? = keyAesWrapped?.let {
            rsaUnwrap(keyAesWrapped, keyStore, alias)
        } ?: if (createIfMissing) {
                // 16 bytes give an AES-128 key.
                val bytes = ByteArray(16).also {
                    SecureRandom().nextBytes(it)
                }
                val wrappedKey = rsaWrap(bytes, keyStore, alias)
                // The key is saved in wrapped form before it is returned, so a later fetch can
                // open the blob encrypted with it.
                localStore.put(alias, AES_KEY, wrappedKey)
                bytes
            } else {
                null
            }

        return keyAesBytes?.let {
            SecretKeySpec(it, ALGORITHM_AES)
        }
    }

    private fun rsaWrap(secret: ByteArray, keyStore: KeyStore, alias: String): ByteArray {
        val cipher = Cipher.getInstance(RSA_MODE, PROVIDER_ANDROID_OPENSSL)
        cipher.init(Cipher.WRAP_MODE, getPrivateKey(keyStore, alias).certificate.publicKey)
        return cipher.wrap(SecretKeySpec(secret, ALGORITHM_AES))
    }

    private fun rsaUnwrap(encrypted: ByteArray, keyStore: KeyStore, alias: String): ByteArray {
        val rsaCipher = Cipher.getInstance(RSA_MODE, PROVIDER_ANDROID_OPENSSL)

        rsaCipher.init(Cipher.UNWRAP_MODE, getPrivateKey(keyStore, alias).privateKey)
        // The encoded form of the unwrapped Key is the raw AES bytes, which getKey rebuilds into a
        // SecretKeySpec.
        return rsaCipher.unwrap(encrypted, ALGORITHM_AES, Cipher.SECRET_KEY).encoded
    }

    // Get RSA private key from store, possibly generating new one
    private fun getPrivateKey(keyStore: KeyStore, alias: String): KeyStore.PrivateKeyEntry {
        // Generating through the AndroidKeyStore provider saves the pair under the alias, so the
        // getEntry below finds it whether it already existed or was just made.
        if (!keyStore.containsAlias(alias)) {
            val start = calendarNow().time
            // The self-signed certificate is valid for 30 years from now and is named CN=alias
            // with a fixed serial number.
            val end = calendarNow().apply { add(Calendar.YEAR, 30) }.time
            val spec = KeyPairGeneratorSpec.Builder(NavigationApplication.instance)
                    .setAlias(alias)
                    .setSubject(X500Principal("CN=$alias"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start)
                    .setEndDate(end)
                    .build()
            val gen = KeyPairGenerator.getInstance(EncryptedStoragePreApi23.ALGORITHM_RSA, EncryptedStoragePreApi23.ANDROID_KEYSTORE)
            gen.initialize(spec)
            gen.generateKeyPair()
        }

        return keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }
}
