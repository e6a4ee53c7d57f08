package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Rola wypowiedzi w rozmowie z AI.
 */
@Serializable
enum class AiRole {
    /**
     * JSON carries these lowercase names, so renaming the constants leaves the wire format
     * unchanged.
     */
    @SerialName("user") USER,
    @SerialName("assistant") ASSISTANT,
}
