/*
 * Serializable data record for a proposed list of ConfigChange entries tied to a seniorId,
 * carrying its base version, approval requirements, status and decision details.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, fields with defaults (note, status, approvalScopes, decidedAt,
 * decisionReason, appliedVersion) may be missing from input; the rest are required.
 */
@Serializable
data class Proposal(
    val id: String,
    val seniorId: String,
    val createdBy: String,
    val createdByName: String,
    val baseVersion: Int,
    val changes: List<ConfigChange>,
    val note: String? = null,
    val status: ProposalStatus = ProposalStatus.PENDING,
    val requiresApproval: Boolean,
    val approvalScopes: List<Scope> = emptyList(),
    val createdAt: Long,
    val updatedAt: Long,
    val decidedAt: Long? = null,
    val decisionReason: String? = null,
    val appliedVersion: Int? = null,
)
