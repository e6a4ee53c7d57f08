/*
 * Serializable batch of location fixes with a reason and optional command or SOS identifiers.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationUpload(
    val fixes: List<LocationFix>,
    val reason: LocationReason,
    val commandId: String? = null,
    val sosId: String? = null,
)
