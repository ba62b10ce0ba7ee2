/*
 * Keeps session values in private shared preferences, encrypting only idToken and refreshToken
 * with AES-GCM under a 256-bit Android Keystore key created on first use. An encrypted value is
 * stored as Base64 of the IV followed by the ciphertext, while other keys stay plain text.
 */
package com.cyvilio.galnerel

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.cyvilio.galnerel.data.SessionStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

class AndroidSessionStore(context: Context) : SessionStore {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("galnerel_session", Context.MODE_PRIVATE)
    /**
     * If this alias changes, a new key is generated, so tokens stored earlier fail to decrypt and
     * read as null.
     */
    private val alias = "galnerel_session_v1"

    override fun get(key: String): String? {
        val stored = preferences.getString(key, null) ?: return null
        if (key !in tokenKeys) return stored

        // Any failure, such as corrupt data or a missing or replaced key, yields null instead of
        // throwing.
        return runCatching {
            val encrypted = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val secretKey = secretKey()
            // The first 12 bytes are the IV that put wrote, and the remainder is ciphertext with
            // its 128-bit tag.
            val nonce = encrypted.copyOfRange(0, 12)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, nonce))
            String(cipher.doFinal(encrypted.copyOfRange(12, encrypted.size)), Charsets.UTF_8)
        }.getOrNull()
    }

    override fun put(key: String, value: String?) {
        val storedValue = when {
            // A null value writes null, which removes the key from preferences.
            value == null -> null
            key !in tokenKeys -> value
            else -> {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // No IV is given, so the Keystore picks a fresh random one on each call.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey())
                val encrypted = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
                Base64.encodeToString(encrypted, Base64.NO_WRAP)
            }
        }
        val editor = preferences.edit().putString(key, storedValue)
        // Tokens are written synchronously with commit, while other keys use the asynchronous
        // apply.
        if (key in tokenKeys) editor.commit() else editor.apply()
    }

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        val tokenKeys = setOf("idToken", "refreshToken")
    }
}
