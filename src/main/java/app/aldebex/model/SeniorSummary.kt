/*
 * Serializable summary of one senior; accent, waveSeed and status default to null when omitted.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SeniorSummary(
    val seniorId: String,
    val displayName: String,
    val addressAs: String,
    val accent: String? = null,
    val waveSeed: Long? = null,
    val link: Link,
    val status: StatusSummary? = null,
)
