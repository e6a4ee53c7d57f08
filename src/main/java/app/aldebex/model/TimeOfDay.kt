package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable(with = TimeOfDaySerializer::class)
/**
 * A wall-clock time with no date attached: "14:15".
 *
 * Serialized as a bare "HH:mm" string by [TimeOfDaySerializer], not as a
 * JSON object.
 */
data class TimeOfDay(val hour: Int, val minute: Int) : Comparable<TimeOfDay> {
    init {
        require(hour in 0..23) { "hour out of range: $hour" }
        require(minute in 0..59) { "minute out of range: $minute" }
    }

    /** Minutes since midnight, used for comparing. */
    val minutesOfDay: Int get() = hour * 60 + minute

    override fun compareTo(other: TimeOfDay): Int =
        minutesOfDay.compareTo(other.minutesOfDay)

    override fun toString(): String = "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"

    companion object {
        /** Parses "HH:mm" - the same form [toString] writes. */
        fun parse(text: String): TimeOfDay {
            val parts = text.trim().split(':')
            require(parts.size == 2) { "Expected HH:mm, got '$text'" }
            // Non-numeric parts make toInt throw NumberFormatException, an
            // IllegalArgumentException. Single digits are accepted, so "7:5" parses to 07:05. The
            // init block rejects "24:00".
            return TimeOfDay(parts[0].toInt(), parts[1].toInt())
        }

        /** Builds a time from minutes since midnight, wrapping around
         *  midnight in either direction instead of producing an
         *  out-of-range time. */
        fun ofMinutes(minutesOfDay: Int): TimeOfDay {
            // Kotlin's % keeps the sign of the dividend, so -15 % 1440 is -15; adding 1440 and
            // taking % again gives 1425, which is 23:45.
            val normalized = ((minutesOfDay % 1440) + 1440) % 1440
            return TimeOfDay(normalized / 60, normalized % 60)
        }
    }
}
