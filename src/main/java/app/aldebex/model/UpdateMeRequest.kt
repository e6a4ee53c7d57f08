/*
 * Serializable request body carrying one required display name for an update.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMeRequest(
    val displayName: String,
)
