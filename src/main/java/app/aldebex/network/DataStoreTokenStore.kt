package app.aldebex.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import app.aldebex.model.AuthTokens
import app.aldebex.model.aldebexJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Persists [AuthTokens] in DataStore Preferences as a JSON string, encrypted with [cipher] when
 * one is available. [tokens] is a Flow so UI can react, and [get]/[set] implement [TokenStore].
 */
class DataStoreTokenStore internal constructor(
    private val dataStore: DataStore<Preferences>,
    private val json: Json = aldebexJson,
    private val cipher: TokenCipher? = null,
) : TokenStore {

    // Decoded-blob cache keyed to the exact stored value, so repeated reads skip decrypting and
    // JSON-decoding. The check-then-use below is not atomic, but a concurrent reader can only ever
    // see a matching (stored, decoded) pair, so it just decodes redundantly — never a wrong value.
    @Volatile private var last: Pair<String, AuthTokens>? = null

    /**
     * This name locates the saved value, so renaming it drops existing tokens.
     */
    private val key = stringPreferencesKey("auth_tokens")

    /**
     * Emits null when the key is absent or its value cannot be decrypted or decoded.
     */
    override val tokens: Flow<AuthTokens?> = dataStore.data.map { prefs ->
        prefs[key]?.let { read(it) }
    }

    /**
     * Reads the current value once instead of observing.
     */
    override suspend fun get(): AuthTokens? = tokens.first()

    override suspend fun set(tokens: AuthTokens?) {
        dataStore.edit { prefs ->
            if (tokens == null) prefs.remove(key)
            else {
                val plain = json.encodeToString(AuthTokens.serializer(), tokens)
                // Without a cipher, the JSON is stored as plaintext.
                prefs[key] = cipher?.encrypt(plain) ?: plain
            }
        }
    }

    private fun read(stored: String): AuthTokens? {
        // The cache is hit only on an identical stored string, and any new write changes that
        // string.
        last?.let { (token, decoded) -> if (token == stored) return decoded }

        // Handle both encrypted and plaintext stored values.
        val payload = when {
            // Values without the cipher prefix are read as plaintext. A null from decrypt makes
            // the read return null.
            cipher != null && stored.startsWith(cipher.prefix) -> cipher.decrypt(stored)
            else -> stored
        } ?: return null

        // Malformed JSON yields null instead of throwing out of the flow.
        val decoded = runCatching { json.decodeFromString(AuthTokens.serializer(), payload) }.getOrNull()
        // Only successful decodes are cached, so failures are retried on every read.
        if (decoded != null) last = stored to decoded
        return decoded
    }

    /**
     * A corrupt file is replaced with empty preferences, which reads as no tokens. A null cipher
     * means plaintext storage.
     */
    companion object {
        /**
         * Creates a DataStore-backed store rooted in [context]'s files dir.
         *
         * @param fileName DataStore file name; also scopes the Keystore key of the cipher.
         */
        fun create(context: Context, fileName: String = "aldebex_auth"): DataStoreTokenStore =
            DataStoreTokenStore(
                dataStore = PreferenceDataStoreFactory.create(
                    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                    produceFile = { context.applicationContext.preferencesDataStoreFile(fileName) },
                ),
                cipher = KeystoreTokenCipher.createOrNull("aldebex_session_$fileName"),
            )
    }
}
