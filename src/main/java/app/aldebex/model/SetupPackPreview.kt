package app.aldebex.model

import kotlinx.serialization.Serializable

/** Preview of a setup pack. */
@Serializable
data class SetupPackPreview(
    val code: String,
    val createdByName: String,
    val relationLabel: String,
    val requestedGrants: List<Grant>,
    val expiresAt: Long,
    val contents: SetupPackContents,
)
