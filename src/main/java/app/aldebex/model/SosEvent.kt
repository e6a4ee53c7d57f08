package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * An SOS raised for a senior, with its acknowledgements and resolution.
 */
@Serializable
data class SosEvent(
    val id: String,
    val seniorId: String,
    val clientId: String,
    val raisedAt: Long,
    val trigger: SosTrigger,
    val status: SosStatus,
    val location: LocationFix? = null,
    val acks: List<SosAck> = emptyList(),
    val resolvedAt: Long? = null,
    val resolvedBy: Actor? = null,
    val outcome: SosOutcome? = null,
    /** Optional free-text note. */
    val note: String? = null,
)
