package app.aldebex.model

import kotlinx.serialization.Serializable

/** Request to raise an SOS, carrying the client timestamp and an optional location fix. */
@Serializable
data class RaiseSosRequest(
    val clientId: String,
    val raisedAt: Long,
    val trigger: SosTrigger,
    val location: LocationFix? = null,
)
