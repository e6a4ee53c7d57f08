package app.aldebex.model

import kotlinx.serialization.Serializable

// Weekday order: SAT→SUN→MON→TUE→WED→THU→FRI — NOT a chronological Mon→Sun week.
@Serializable
enum class Weekday(val isoDayNumber: Int) {
    SAT(6), SUN(7), MON(1), TUE(2), WED(3), THU(4), FRI(5);

    companion object {
        /**
         * Throws NoSuchElementException for any number outside 1..7, for example 0 or 8.
         */
        fun fromIso(isoDayNumber: Int): Weekday =
            entries.first { it.isoDayNumber == isoDayNumber }
    }
}
