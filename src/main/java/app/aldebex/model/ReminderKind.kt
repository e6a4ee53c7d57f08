package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Reminder category, serialized by name.
 */
@Serializable
enum class ReminderKind { MEDICATION, APPOINTMENT, GENERAL }
