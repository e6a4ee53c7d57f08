/*
 * Encrypts token strings with an AES-GCM key held in the Android Keystore under the given alias.
 * encrypt stores the provider-chosen IV, then the ciphertext with its tag, Base64-encoded after
 * PREFIX. decrypt splits the first IV_BYTES bytes back off as the IV. Both get the key through
 * key(), which loads or creates it once and caches it. Any exception in either direction becomes
 * null. Instances come only from createOrNull, which fetches the key first, so a Keystore failure
 * yields no cipher.
 */
package app.aldebex.network

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [TokenCipher] backed by a non-exportable AES-GCM key in the Android Keystore.
 */
class KeystoreTokenCipher private constructor(private val alias: String) : TokenCipher {

    override val prefix: String = PREFIX

    override fun encrypt(plain: String): String? = runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No explicit IV: the provider generates a fresh random one.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // Pack iv || ciphertext+tag and Base64 it behind the prefix.
        PREFIX + Base64.encodeToString(cipher.iv + ciphertext, Base64.NO_WRAP)
    }.getOrNull()

    override fun decrypt(stored: String): String? = runCatching {
        // removePrefix leaves input without PREFIX unchanged. Input that is too short or altered
        // fails the slicing or the GCM tag check, and the call returns null.
        val packed = Base64.decode(stored.removePrefix(PREFIX), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is the first IV_BYTES bytes that encrypt wrote. doFinal verifies the tag at the
        // end of the remaining bytes before it returns plaintext.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, packed, 0, IV_BYTES))
        String(cipher.doFinal(packed, IV_BYTES, packed.size - IV_BYTES), Charsets.UTF_8)
    }.getOrNull()

    /**
     * A failed load is not cached, so the next call tries the Keystore again.
     */
    @Volatile private var cached: SecretKey? = null

    /** Loads the Keystore key, generating it on first use, and caches it. */
    @Synchronized
    private fun key(): SecretKey {
        cached?.let { return it }
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // getKey returns null when nothing is stored under the alias, so only the first run
        // generates a key.
        val existing = store.getKey(alias, null) as? SecretKey
        val key = existing ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER).run {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(KEY_BITS)
                    .build()
            )
            generateKey()
        }
        return key.also { cached = it }
    }

    companion object {
        const val PREFIX: String = "k1:"
        private const val PROVIDER = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_BITS = 256
        private const val TAG_BITS = 128
        private const val IV_BYTES = 12

        /**
         * Builds a Keystore cipher for [alias], or null when the key can't be loaded or generated.
         */
        fun createOrNull(alias: String): TokenCipher? =
            runCatching { KeystoreTokenCipher(alias).also { it.key() } }.getOrNull()
    }
}
