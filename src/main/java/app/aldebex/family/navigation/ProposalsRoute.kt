/*
 * Serializable navigation destination whose only argument is a senior id string.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ProposalsRoute(val seniorId: String)
