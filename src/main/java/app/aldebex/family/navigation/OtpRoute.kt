/*
 * Serializable navigation route carrying a phone number, an optional code and a resend delay
 * defaulting to 60 seconds.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable
data class OtpRoute(
    val phone: String,
    val devCode: String? = null,
    val resendInSec: Int = 60,
)
