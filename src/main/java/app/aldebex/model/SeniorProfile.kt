package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * The active senior's profile.
 */
@Serializable
data class SeniorProfile(
    val id: String,
    val displayName: String,
    /** How the senior is addressed. */
    val addressAs: String,
    val addressForm: AddressForm = AddressForm.SHOMA,
    /** Optional accent key. */
    val accent: String? = null,
    val waveSeed: Long? = null,
    val createdAt: Long,
    val appVersion: String? = null,
)
