package app.aldebex.family.core

import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.TimeOfDay
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/**
 * Shared formatters for times, distances, durations and phones; each default zone argument reads
 * [zone] at call time.
 */
object Formats {
    /** A zone fixed by the app; null means times follow the device's current default. */
    var pinnedZone: ZoneId? = null

    /**
     * The zone the app renders times in: [pinnedZone] when set, otherwise the device's current
     * default, read afresh on every access. Setting it pins the zone.
     */
    var zone: ZoneId
        get() = pinnedZone ?: ZoneId.systemDefault()
        set(value) { pinnedZone = value }

    /**
     * Five minutes: a timestamp up to this far ahead of now is treated as clock drift.
     */
    private const val CLOCK_SKEW_MS = 5 * 60_000L

    /** A timestamp rendered as Persian clock digits, in [zone]. */
    fun clock(ms: Long, zone: ZoneId = Formats.zone): String =
        PersianTime.clock(Instant.ofEpochMilli(ms).atZone(zone).toLocalTime())

    /** A timestamp slightly in the future (within clock-skew tolerance) reads as now; otherwise
     *  the shared relative phrase. */
    fun relative(thenMs: Long, nowMs: Long, zone: ZoneId = Formats.zone): String =
        if (thenMs > nowMs && thenMs - nowMs < CLOCK_SKEW_MS) PersianTime.relative(nowMs, nowMs, zone)
        else PersianTime.relative(thenMs, nowMs, zone)

    /** Wraps [text] in U+2066…U+2069 (LRI…PDI) so an embedded LTR fragment — a number, an
     *  app name with Latin letters, an `@handle` — reads correctly inside RTL Persian prose
     *  instead of being reordered with the surrounding text. */
    fun ltr(text: String): String = "\u2066$text\u2069"

    /** The calendar date a timestamp falls on, in [zone] (for day-bucketing and headers). */
    fun localDate(ms: Long, zone: ZoneId = Formats.zone): LocalDate =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /** A relative day-section header — see [PersianTime.dayHeader]. */
    fun dayHeader(ms: Long, nowMs: Long, zone: ZoneId = Formats.zone): String =
        PersianTime.dayHeader(localDate(ms, zone), localDate(nowMs, zone))

    /** A full calendar date for a timestamp — see [PersianCalendarNames.fullDate]. */
    fun fullDate(ms: Long, zone: ZoneId = Formats.zone): String = PersianCalendarNames.fullDate(localDate(ms, zone))

    /** A weekday + day-and-month for a timestamp — see [PersianCalendarNames.weekdayDayMonth]. */
    fun weekdayDate(ms: Long, zone: ZoneId = Formats.zone): String =
        PersianCalendarNames.weekdayDayMonth(localDate(ms, zone))

    /** Same-day → "امروز", exactly one calendar day behind → "دیروز", otherwise the day and
     *  month ([PersianCalendarNames.dayMonth]) — never a relative phrase, unlike [relative].
     *  Always followed by [clock]. */
    fun dayAndClock(ms: Long, nowMs: Long, zone: ZoneId = Formats.zone): String {
        val day = localDate(ms, zone)
        // Counts calendar dates in the zone, not 24-hour spans: 23:50 yesterday to 00:10 today is
        // 1. A future timestamp gives a negative delta and the date form.
        val delta = ChronoUnit.DAYS.between(day, localDate(nowMs, zone))
        val prefix = when (delta) {
            0L -> "\u0627\u0645\u0631\u0648\u0632"
            1L -> "\u062f\u06cc\u0631\u0648\u0632"
            else -> PersianCalendarNames.dayMonth(day)
        }
        return "$prefix ${clock(ms, zone)}"
    }

    /** A wall-clock time of day in Persian digits — for a scheduled time rather than an
     *  instant on the timeline. */
    fun clockOf(time: TimeOfDay): String = PersianDigits.toPersian(time.toString())

    /** A wall-clock time in spoken form — see [PersianTime.spokenTime]. */
    fun spokenTime(time: TimeOfDay): String =
        PersianTime.spokenTime(LocalTime.of(time.hour, time.minute))

    /** Compact Persian distance (metres below 1 km, otherwise kilometres) from a metre count. */
    fun distance(meters: Float): String {
        // Whole metres: 999.6 rounds to 1000 and is still shown in metres, not as 1 km.
        if (meters < 1000f) return "${PersianDigits.toPersian(meters.roundToInt())} \u0645\u062a\u0631"
        // Tenths of a kilometre: 1549 m → 15.49 → 15 → 1.5; 1950 m → 19.5 → 20 → 2.0.
        val km = (meters / 100).roundToInt() / 10.0   // one decimal
        // A whole kilometre count drops the ".0", so 2000 m reads as 2.
        val text = if (km == km.toLong().toDouble()) km.toLong().toString() else km.toString()
        // After digit conversion the '.' becomes U+066B, the Arabic decimal separator.
        return "${PersianDigits.toPersian(text).replace('.', '\u066b')} \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631"
    }

    /** A duration as Persian "m:ss"; negative durations read as zero. */
    fun duration(ms: Long): String {
        // Integer division truncates, so 59,999 ms shows 0:59; negative input clamps to 0:00.
        val total = (ms / 1000).coerceAtLeast(0)
        // Minutes never roll into hours: 3,725 s reads 62:05.
        val text = "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
        return PersianDigits.toPersian(text)
    }

    /**
     * Lays an Iranian mobile out as 4-3-4 groups with Persian digits, using
     * [Phones.normalizeIranMobile]'s canonical form. Any other number is shown ungrouped, with
     * Persian digits. Either way the result is LTR-isolated so surrounding RTL text can't reorder it.
     */
    fun phone(raw: String): String {
        // Null means not a recognised Iranian mobile; the raw text is then kept as typed, with
        // only its digits converted.
        val local = Phones.normalizeIranMobile(raw)
            ?: return ltr(PersianDigits.toPersian(raw))
        // Splits after the 4th and 7th characters, so an 11-character canonical form reads 4-3-4.
        return ltr(PersianDigits.toPersian("${local.substring(0, 4)} ${local.substring(4, 7)} ${local.substring(7)}"))
    }
}
