package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Why a fix was taken. The enum `name` is the wire token.
 */
@Serializable
enum class LocationReason {
    /**
     * Renaming a value changes its token, so earlier payloads no longer decode.
     */
    LIVE,

    COMMAND,

    SOS,
}
