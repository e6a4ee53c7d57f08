/*
 * Serializable body pairing a phone number with the code to check.
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * displayName may be left out and then defaults to null.
 */
@Suppress("CanBeVal")
@Serializable
data class OtpVerifyRequest(
    @SerialName("phone") val phone: String,
    @SerialName("code") val code: String,
    @SerialName("displayName") val displayName: String? = null,
)
