package app.aldebex.model

import kotlinx.serialization.Serializable

/** The whole configuration, versioned. */
@Serializable
data class SeniorConfig(
    val version: Int = 0,
    val contacts: List<Contact> = emptyList(),
    val reminders: List<Reminder> = emptyList(),
    val medications: List<MedicationPlan> = emptyList(),
    val prefs: Prefs = Prefs(),
    val blueprint: Blueprint = Blueprint(),
    val updatedAt: Long = 0,
)
