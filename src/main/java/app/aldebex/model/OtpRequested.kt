/*
 * Serializable reply giving the phone plus expiry and resend delays in seconds.
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing devCode key decodes to its default of null.
 */
@Suppress("CanBeVal")
@Serializable
data class OtpRequested(
    @SerialName("phone") val phone: String,
    @SerialName("expiresInSec") val expiresInSec: Int,
    @SerialName("resendInSec") val resendInSec: Int,
    @SerialName("devCode") val devCode: String? = null,
)
