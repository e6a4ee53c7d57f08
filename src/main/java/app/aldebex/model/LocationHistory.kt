package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * A list of location fixes covering the range [from] to [to].
 */
@Serializable
data class LocationHistory(
    val fixes: List<LocationFix>,
    val from: Long,
    val to: Long,
)
