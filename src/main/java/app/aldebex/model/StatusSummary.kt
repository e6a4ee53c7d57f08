package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * A single at-a-glance summary of a senior's current status. Everything
 * beyond the id, generation time and online flag is optional.
 */
@Serializable
data class StatusSummary(
    val seniorId: String,
    val generatedAt: Long,

    // --- Device / connectivity
    val online: Boolean,
    val lastSeenAt: Long? = null,
    val battery: Int? = null,
    val charging: Boolean? = null,
    val appVersion: String? = null,

    // --- Health of the senior's setup
    val setupHealth: SetupHealth? = null,

    val medsToday: MedsToday? = null,

    // --- Mood: just the most recent check-in
    val lastMood: MoodCheckIn? = null,

    // --- Latest location snapshot
    val location: LocationSummary? = null,

    // --- Alerts
    val activeSos: SosEvent? = null,

    // --- Time zone of the senior
    val timeZone: String? = null,
)
