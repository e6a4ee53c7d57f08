/*
 * Keeps the current tokens in one state flow, so a set() is seen at once by get() and by every
 * collector of tokens.
 */
package app.aldebex.network

import app.aldebex.model.AuthTokens
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** In-memory [TokenStore]; tokens are lost when the process dies. */
class InMemoryTokenStore(initial: AuthTokens? = null) : TokenStore {
    private val state = MutableStateFlow(initial)
    override val tokens: Flow<AuthTokens?> = state

    override suspend fun get(): AuthTokens? = state.value
    override suspend fun set(tokens: AuthTokens?) {
        state.value = tokens
    }
}
