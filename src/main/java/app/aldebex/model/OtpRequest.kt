/*
 * Serializable request body holding only a phone number, keyed "phone".
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("CanBeVal")
@Serializable
data class OtpRequest(
    @SerialName("phone") val phone: String,
)
