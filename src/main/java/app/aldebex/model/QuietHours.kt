package app.aldebex.model

import kotlinx.serialization.Serializable

/** Quiet hours running from [start] to [end] time of day. */
@Serializable
data class QuietHours(
    @Serializable(TimeOfDaySerializer::class) val start: TimeOfDay,
    @Serializable(TimeOfDaySerializer::class) val end: TimeOfDay,
)
