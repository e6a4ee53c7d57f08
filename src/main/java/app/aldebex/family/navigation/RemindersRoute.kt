/*
 * Serializable route for reminders, keyed by senior id.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data class RemindersRoute(val seniorId: String)
