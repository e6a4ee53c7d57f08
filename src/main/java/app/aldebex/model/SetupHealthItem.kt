/*
 * Serializable record pairing a setup check with its state and optional detail.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SetupHealthItem(
    val check: SetupCheck,
    val state: CheckState,
    val detail: String? = null,
)
