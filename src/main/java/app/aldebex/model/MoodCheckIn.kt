package app.aldebex.model

import kotlinx.serialization.Serializable

/** One mood check-in by the senior, at [at] (epoch ms). */
@Serializable
data class MoodCheckIn(val id: String, val mood: Mood, val at: Long)
