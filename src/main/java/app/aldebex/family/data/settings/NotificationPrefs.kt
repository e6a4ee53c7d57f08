package app.aldebex.family.data.settings

import kotlinx.serialization.Serializable

/** Per-topic notification toggles for the family; every topic is on by default. */
@Serializable
data class NotificationPrefs(
    val zones: Boolean = true,
    val meds: Boolean = true,
    val device: Boolean = true,
    val family: Boolean = true,
    val mood: Boolean = true,
)
