package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Per-reminder alarm behaviour.
 */
@Serializable
data class ReminderConfig(
    val repeat: Int = 2,
    val fullScreen: Boolean = true,
    /** Minutes between repeats. */
    val repeatIntervalMin: Int = 5,
)
