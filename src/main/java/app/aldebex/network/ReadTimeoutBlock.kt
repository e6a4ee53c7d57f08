package app.aldebex.network

import io.ktor.client.plugins.HttpTimeoutConfig

/** Sets the request timeout of a read call. */
internal class ReadTimeoutBlock(
    private val timeoutMs: Long,
) : (HttpTimeoutConfig) -> Unit {
    /**
     * Only the whole-request timeout is set; connect and socket timeouts stay unchanged.
     */
    override fun invoke(timeout: HttpTimeoutConfig) {
        timeout.requestTimeoutMillis = timeoutMs
    }
}
