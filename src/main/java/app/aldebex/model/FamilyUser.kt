/*
 * Serializable record holding a family user's id, phone, display name and creation time.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class FamilyUser(
    val id: String,
    val phone: String,
    val displayName: String,
    val createdAt: Long
)
