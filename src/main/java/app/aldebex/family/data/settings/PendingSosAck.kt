package app.aldebex.family.data.settings

import kotlinx.serialization.Serializable

/**
 * A queued SOS acknowledgement: [seniorId]/[sosId] identify the SOS, [message] is the optional
 * acknowledgement text, [queuedAt] when it was queued.
 */
@Serializable
data class PendingSosAck(
    val seniorId: String,
    val sosId: String,
    val message: String? = null,
    val queuedAt: Long = 0L,
)
