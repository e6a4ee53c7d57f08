/*
 * Defines the serializable message variants as a sealed hierarchy; each subtype is tagged in
 * encoded form by its SerialName.
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RealtimeClientMessage {
    @Serializable
    @SerialName("ping")
    data class Ping(val at: Long) : RealtimeClientMessage

    /**
     * A data object with no fields, so only its tag is encoded.
     */
    @Serializable
    @SerialName("unknown")
    data object Unknown : RealtimeClientMessage
}
