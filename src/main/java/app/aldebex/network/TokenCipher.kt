/*
 * A contract for reversible token encryption for storage, with failure reported as null in both
 * directions. Packed values carry a recognisable prefix; KeystoreTokenCipher uses "k1:".
 */
package app.aldebex.network

/**
 * Encrypts tokens for storage; packed values start with [prefix].
 */
interface TokenCipher {
    val prefix: String

    /**
     * Returns the encrypted, packed value ready for storage, or null on failure.
     * @param plain The plaintext string to encrypt.
     */
    fun encrypt(plain: String): String?

    /**
     * Reverses the transformation applied by [encrypt], or returns null on failure.
     * @param stored The packed, encrypted string previously returned by [encrypt].
     */
    fun decrypt(stored: String): String?
}
