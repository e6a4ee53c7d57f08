package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** Typed navigation route (kotlinx.serialization). */
@Serializable
data class ReminderEditRoute(val seniorId: String, val reminderId: String? = null)
