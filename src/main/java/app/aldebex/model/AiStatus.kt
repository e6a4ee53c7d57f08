package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Stan asystenta AI zgłaszany przez serwer.
 */
@Serializable
data class AiStatus(
    /** Czy AI jest dostępne. */
    val available: Boolean = false,
    /** Lista funkcji dostępnych po stronie serwera. */
    val features: List<String> = emptyList(),
    /** Wersja kontraktu narzędzi. */
    val toolsVersion: Int = 0,
    /** Domyślny głos syntezy mowy. */
    val speakVoice: String? = null,
)
