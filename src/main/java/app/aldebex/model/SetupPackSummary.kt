package app.aldebex.model

import kotlinx.serialization.Serializable

// A compact status row for a setup pack.
@Serializable
data class SetupPackSummary(
    val id: String,
    val code: String,
    val status: SetupPackStatus,
    val addressAs: String,
    val createdAt: Long,
    val expiresAt: Long,
    val claimedAt: Long? = null,
    val seniorId: String? = null,
)
