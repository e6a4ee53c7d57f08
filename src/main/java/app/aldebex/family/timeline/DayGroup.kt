package app.aldebex.family.timeline

import app.aldebex.model.Event

/** 日別のグループ（見出しと、その日のイベント群）。 */
data class DayGroup(
    val header: String,
    val events: List<Event>
)
