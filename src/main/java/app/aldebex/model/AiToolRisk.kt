package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Poziom ryzyka akcji asystenta AI.
 */
@Serializable
enum class AiToolRisk {
    R0,
    R1,
    R2,
    SOS,
}
