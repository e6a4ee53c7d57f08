package app.aldebex.family.gift

import app.aldebex.model.TimeOfDay
import app.aldebex.model.TimeOfDaySerializer
import kotlinx.serialization.Serializable

/**
 * One scheduled medication carried in the gift: its name and the time of day
 * it is taken.
 */
@Serializable
data class GiftMed(
    val id: String,
    val name: String,
    @Serializable(with = TimeOfDaySerializer::class) val time: TimeOfDay,
)
