package app.aldebex.network

import io.ktor.client.plugins.HttpTimeoutConfig

/** Sets the request timeout of an agent turn. */
internal class AgentTurnTimeoutBlock(
    private val timeoutMs: Long,
) : (HttpTimeoutConfig) -> Unit {
    /**
     * Only the whole-request timeout is set; connect and socket timeouts stay unchanged.
     */
    override fun invoke(timeout: HttpTimeoutConfig) {
        timeout.requestTimeoutMillis = timeoutMs
    }
}
