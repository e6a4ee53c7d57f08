/*
 * Serializable config snapshot with a required version and updatedAt, and optional sections.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Decoding fills absent sections with null, while a missing version or updatedAt fails.
 */
@Serializable
data class SeniorConfigView(
    val version: Int,
    val contacts: List<Contact>? = null,
    val reminders: List<Reminder>? = null,
    val medications: List<MedicationPlan>? = null,
    val blueprint: Blueprint? = null,
    val prefs: Prefs? = null,
    val updatedAt: Long
)
