package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Which location provider produced a fix.
 */
@Serializable
enum class LocationSource {
    /**
     * Serialized by constant name, so renaming or removing one breaks decoding of existing data.
     */
    GPS,
    NETWORK,
    FUSED,
    PASSIVE,
    UNKNOWN,
}
