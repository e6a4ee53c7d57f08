/*
 * Holds a senior's registration data for kotlinx.serialization; addressForm defaults to SHOMA, and
 * deviceModel and osVersion default to null.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SeniorRegistrationRequest(
    val installId: String,
    val displayName: String,
    val addressAs: String,
    val addressForm: AddressForm = AddressForm.SHOMA,
    val appVersion: String,
    val deviceModel: String? = null,
    val osVersion: String? = null,
)
