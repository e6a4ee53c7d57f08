package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * The location policy mode. The wire name is the enum `name`.
 */
@Serializable
enum class LocationMode {
    /**
     * Renaming a constant changes its wire name, so old payloads fail to decode.
     */
    OFF,

    SOS_ONLY,

    ASK,

    LIVE,
    ;
}
