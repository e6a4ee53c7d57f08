/*
 * Holds a serializable record linking a senior to a member, with its status, granted and requested
 * grants, and timestamps.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent; fields without defaults, including both
 * required timestamps, must be present.
 */
@Serializable
data class Link(
    val id: String,
    val seniorId: String,
    val memberId: String,
    val memberName: String,
    val memberPhoneMasked: String? = null,
    val seniorName: String,
    val relationLabel: String,
    val status: LinkStatus,
    val grants: List<Grant> = emptyList(),
    val requestedGrants: List<Grant> = emptyList(),
    val note: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val decidedAt: Long? = null,
)
