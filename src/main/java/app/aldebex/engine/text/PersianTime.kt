package app.aldebex.engine.text

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/** Time phrasing in Persian, for display and spoken output. */
object PersianTime {

    val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")

    /** `21:30` — 24-hour, in Persian digits. */
    fun clock(time: LocalTime): String =
        PersianDigits.toPersian(
            time.hour.toString().padStart(2, '0') + ":" + time.minute.toString().padStart(2, '0')
        )

    /** The time of day on a 12-hour dial with its period, for speech: `۸ و نیم شب`. */
    fun spokenTime(time: LocalTime): String {
        // Hours 0 and 12 both show as 12 on the dial.
        val hour12 = (time.hour % 12).let { if (it == 0) 12 else it }
        val words = when (time.minute) {
            0 -> PersianDigits.toPersian(hour12)
            30 -> "${PersianDigits.toPersian(hour12)} و نیم"
            15 -> "${PersianDigits.toPersian(hour12)} و ربع"
            else -> PersianDigits.toPersian("$hour12:" + time.minute.toString().padStart(2, '0'))
        }
        // The period comes from the 24-hour value, so 20:30 reads as ۸ و نیم شب.
        return "$words ${periodOf(time.hour)}"
    }

    /** `صبح`, `ظهر`, `عصر`, `شب` … — how Iranians name the time of day. */
    fun periodOf(hour: Int): String = when (hour) {
        in 4..11 -> "صبح"
        in 12..13 -> "ظهر"
        in 14..16 -> "بعدازظهر"
        in 17..19 -> "عصر"
        else -> "شب"
    }

    /** `فردا ساعت ۸ و نیم شب` — the day relative to now, then the spoken time. */
    fun describeWhen(at: LocalDateTime, now: LocalDateTime): String {
        // Counted between calendar dates, not elapsed time: 23:50 now and 00:10 at the target is
        // one day, فردا.
        val days = ChronoUnit.DAYS
            .between(now.toLocalDate(), at.toLocalDate())
        val time = "ساعت ${spokenTime(at.toLocalTime())}"
        return when {
            // On the same day, 18:00 or later is tonight rather than today.
            days == 0L && at.hour >= 18 -> "امشب $time"
            days == 0L -> "امروز $time"
            days == 1L -> "فردا $time"
            days == 2L -> "پس‌فردا $time"
            // Within a week the weekday name is unambiguous; past dates fall to the day and month.
            days in 3..6 -> "${PersianCalendarNames.weekdayName(at.dayOfWeek)} $time"
            else -> "${PersianCalendarNames.dayMonth(at.toLocalDate())} $time"
        }
    }

    /**
     * Relative timestamps: دقیقه پیش، ساعت پیش، دیروز … and,
     * past about a week, the plain date. The day boundary is midnight in the
     * given zone, not a 24-hour window.
     */
    fun relative(
        thenMs: Long,
        nowMs: Long,
        zone: ZoneId = TEHRAN
    ): String {
        val diffMs = nowMs - thenMs
        val future = diffMs < 0
        // Whole minutes, truncated: a 59-second gap is 0 and reads as همین الان.
        val absMin = abs(diffMs) / 60_000
        val suffix = if (future) "دیگر" else "پیش"
        return when {
            absMin < 1 -> if (future) "چند لحظهٔ دیگر" else "همین الان"
            absMin < 60 -> PersianDigits.toPersian(absMin) + " دقیقه " + suffix
            else -> {
                // Dates are taken in the given zone, so 23:00 to 01:00 the next morning reads as
                // دیروز rather than two hours ago.
                val then = Instant.ofEpochMilli(thenMs).atZone(zone).toLocalDate()
                val now = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                val dayDiff = ChronoUnit.DAYS.between(then, now)
                val absHours = absMin / 60
                when {
                    absHours < 24 && dayDiff == 0L ->
                        PersianDigits.toPersian(absHours) + " ساعت " + suffix
                    dayDiff == 1L -> "دیروز"
                    dayDiff == -1L -> "فردا"
                    dayDiff in 2..6 ->
                        PersianDigits.toPersian(dayDiff) + " روز پیش"
                    dayDiff in -6..-2 ->
                        PersianDigits.toPersian(-dayDiff) + " روز دیگر"
                    else -> PersianCalendarNames.dayMonth(then)
                }
            }
        }
    }

    /** The header for one day in a grouped-by-day list. */
    fun dayHeader(date: LocalDate, today: LocalDate): String {
        // Positive for past dates; tomorrow and later also take the full weekday label.
        val daysFromToday = ChronoUnit.DAYS.between(date, today)
        return when (daysFromToday) {
            0L -> "امروز"
            1L -> "دیروز"
            else -> PersianCalendarNames.weekdayDayMonth(date)
        }
    }
}
