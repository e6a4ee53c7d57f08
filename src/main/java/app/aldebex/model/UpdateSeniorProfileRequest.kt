/*
 * Serializable partial-update body: every field is nullable and becomes null when absent from
 * decoded input.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSeniorProfileRequest(
    val displayName: String? = null,
    val addressAs: String? = null,
    val addressForm: AddressForm? = null,
    val accent: String? = null,
    val waveSeed: Long? = null,
)
