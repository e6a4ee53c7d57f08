package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * A reminder together with its schedule.
 */
@Serializable
data class Reminder(
    val id: String,
    val title: String,
    val kind: ReminderKind = ReminderKind.GENERAL,
    val schedule: Schedule,
    /** Optional free-text note. */
    val note: String? = null,
    /** Optional id of an attached photo; null when there is none. */
    val photoMediaId: String? = null,
    /** Disabled reminders stay stored. */
    val enabled: Boolean = true,
)
