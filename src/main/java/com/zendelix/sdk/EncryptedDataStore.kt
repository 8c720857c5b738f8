/*
 * Wraps a SharedPreferencesDataStore so that values written through setValue or setValues are
 * encrypted and values read through getValue are decrypted, while keys, module prefixes and
 * clearing pass through unchanged. Each stored value is the Base64 of a fresh 12-byte IV followed
 * by the AES-GCM ciphertext and its 128-bit tag. The 256-bit key is read from a separate
 * preferences file on first use, or generated and saved there, so clear() on the values leaves the
 * key in place. A value that fails to decode or authenticate reads as null.
 */
package com.zendelix.sdk

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A [DataStore] in private shared preferences whose values are stored AES-GCM encrypted, with a
 * key made on first use and kept in preferences of its own.
 */
internal class EncryptedDataStore(context: Context) : DataStore {

    private val store = SharedPreferencesDataStore(context.getSharedPreferences(NAME, Context.MODE_PRIVATE))
    private val keyPreferences = context.getSharedPreferences("$NAME.key", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    /**
     * Lazy, so the key preferences are touched only when a value is first encrypted or decrypted;
     * the class-wide lock keeps two instances in one process from each generating and saving a
     * different key.
     */
    private val key: SecretKeySpec by lazy {
        synchronized(EncryptedDataStore::class.java) {
            val stored = keyPreferences.getString(KEY, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            val bytes = stored ?: ByteArray(32).also {
                random.nextBytes(it)
                // commit() writes synchronously, so an instance that enters the lock next finds
                // this key instead of making its own.
                keyPreferences.edit().putString(KEY, Base64.encodeToString(it, Base64.NO_WRAP)).commit()
            }
            SecretKeySpec(bytes, "AES")
        }
    }

    override fun setValue(moduleName: String?, key: String, value: String?) = store.setValue(moduleName, key, value?.let { encrypt(it) })

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) =
        store.setValues(moduleName, keyValuePairs.mapValues { (_, value) -> value?.let { encrypt(it) } })

    override fun getValue(moduleName: String?, key: String): String? = store.getValue(moduleName, key)?.let { decrypt(it) }

    override fun clear() = store.clear()

    override fun clear(moduleName: String?) = store.clear(moduleName)

    private fun encrypt(value: String): String {
        // A new random IV for every value, because GCM must not reuse an IV under the same key.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Null for a value that does not decrypt with this key. */
    private fun decrypt(value: String): String? = try {
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12)) }
        // Bytes 0 to 11 are the IV and the rest is ciphertext plus tag; a tampered, foreign or
        // too-short value throws here and the catch turns it into null.
        String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val NAME = "com.zendelix.sdk.encrypted"
        const val KEY = "key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
