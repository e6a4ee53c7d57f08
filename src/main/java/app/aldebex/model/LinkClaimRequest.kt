package app.aldebex.model

import kotlinx.serialization.Serializable

/** Request to claim a link by its code. */
@Serializable
data class LinkClaimRequest(
    val code: String,
    val relationLabel: String,
    // Defaults to the grants suggested for a new member.
    val requestedGrants: List<Grant> = Grants.suggestedForNewMember(),
    val note: String? = null,
)
