package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Config update request: the new [config] together with the [baseVersion] it is based on.
 */
@Serializable
data class PutConfigRequest(
    val baseVersion: Int,
    val config: SeniorConfig,
)
