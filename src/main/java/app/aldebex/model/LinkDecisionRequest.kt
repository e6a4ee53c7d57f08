/*
 * Serializable approve flag with a list of grants that defaults to empty when omitted.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class LinkDecisionRequest(
    val approve: Boolean,
    val grants: List<Grant> = emptyList(),
)
