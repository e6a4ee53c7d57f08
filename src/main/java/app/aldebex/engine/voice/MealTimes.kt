package app.aldebex.engine.voice

import java.time.LocalTime

/** The user's personal meal map: "after breakfast" → a real clock time. */
data class MealTimes(
    val breakfast: LocalTime = LocalTime.of(8, 0),
    val lunch: LocalTime = LocalTime.of(13, 0),
    val dinner: LocalTime = LocalTime.of(20, 0),
)
