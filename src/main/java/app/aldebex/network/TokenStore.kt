/*
 * Abstracts where auth tokens are kept: a flow for observers plus suspend get and set, with null
 * meaning signed out.
 */
package app.aldebex.network

import app.aldebex.model.AuthTokens
import kotlinx.coroutines.flow.Flow

interface TokenStore {
    /** Emits the current auth tokens, or null when signed out. */
    val tokens: Flow<AuthTokens?>
    suspend fun get(): AuthTokens?
    suspend fun set(tokens: AuthTokens?)
}
