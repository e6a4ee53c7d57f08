/*
 * Serializable request body carrying a proposal's new status, with optional applied version and
 * reason.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class ProposalDecisionRequest(
    val status: ProposalStatus,
    val appliedVersion: Int? = null,
    val reason: String? = null,
)
