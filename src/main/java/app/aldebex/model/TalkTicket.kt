package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Input lacking voicePath decodes with the default; tokenExpiresAt has none and is required.
 */
@Serializable
/** A talk session together with the token for the voice endpoint and its
 *  path, which is relative. */
data class TalkTicket(
    val session: TalkSession,
    val token: String,
    val voicePath: String = "/v1/voice",
    val tokenExpiresAt: Instant,
)
