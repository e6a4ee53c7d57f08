package app.aldebex.model

import kotlinx.serialization.Serializable

/** Request body for claiming a setup pack. */
@Serializable
data class SetupPackClaimRequest(
    val acceptLink: Boolean,
    val grants: List<Grant> = emptyList(),
)
