/*
 * Holds editable reminder form state and converts it to and from Reminder. toReminder uses only
 * the one-off instant or only the times and days, depending on oneOff, and the draft keeps both
 * sets, so toggling oneOff loses neither. onDate and atTime each replace half of the one-off
 * instant and read the other half through wallClock, which falls back to now while at is unset.
 */
package app.aldebex.family.care

import app.aldebex.model.Reminder
import app.aldebex.model.ReminderKind
import app.aldebex.model.Schedule
import app.aldebex.model.TimeOfDay
import app.aldebex.model.TimeOfDaySerializer
import app.aldebex.model.Weekday
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class ReminderDraft(
    val id: String,
    val title: String = "",
    val kind: ReminderKind = ReminderKind.GENERAL,
    val oneOff: Boolean = false,
    val times: List<@Serializable(with = TimeOfDaySerializer::class) TimeOfDay> = listOf(TimeOfDay(10, 0)),
    val days: Set<Weekday> = emptySet(),
    val at: Long? = null,
    val note: String = "",
    val enabled: Boolean = true,
) {
    /** 일정이 실제로 정해졌는가 — 입력 중간에는 거짓이어도 된다. */
    val valid: Boolean
        get() = title.isNotBlank() && if (oneOff) at != null else times.isNotEmpty()

    /** 정해진 시각(없으면 now)의 벽시계 시각. */
    fun wallClock(zone: ZoneId, now: Long): LocalDateTime =
        at.takeIf { it != null }?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime() }
            ?: Instant.ofEpochMilli(now).atZone(zone).toLocalDateTime()

    /** 새로 고른 날짜를 적용한다. 시각 부분은 그대로 둔다. */
    fun onDate(
        date: LocalDate,
        zone: ZoneId,
        now: Long,
    ): ReminderDraft {
        // The time of day is kept from the existing instant: with at null and now at 14:30 local,
        // picking a date gives that date at 14:30.
        val clock = wallClock(zone, now).toLocalTime()
        // A local time that does not exist in the zone, such as one inside a daylight-saving gap,
        // is shifted by atZone rather than rejected.
        val instant = date.atTime(clock).atZone(zone).toInstant().toEpochMilli()
        return copy(at = instant)
    }

    /** 새로 고른 시각을 적용한다. 날짜 부분은 그대로 둔다. */
    fun atTime(
        time: TimeOfDay,
        zone: ZoneId,
        now: Long,
    ): ReminderDraft {
        // The date is taken from at, or from today when at is unset, and only hour and minute are
        // replaced.
        val date = wallClock(zone, now).toLocalDate()
        val instant = date.atTime(time.hour, time.minute).atZone(zone).toInstant().toEpochMilli()
        return copy(at = instant)
    }

    fun toReminder(): Reminder =
        Reminder(
            id = id,
            title = title.trim(),
            kind = kind,
            schedule =
                if (oneOff) {
                    Schedule(oneOffAt = at)
                } else {
                    // Duplicate times are dropped and the rest are ordered, so [18:00, 9:00,
                    // 18:00] is saved as [9:00, 18:00].
                    Schedule(times = times.distinct().sorted(), days = days)
                },
            note = note.trim().ifEmpty { null },
            enabled = enabled,
        )

    companion object {
        fun of(r: Reminder): ReminderDraft =
            ReminderDraft(
                id = r.id,
                title = r.title,
                kind = r.kind,
                oneOff = r.schedule.isOneOff,
                times = r.schedule.times.ifEmpty { listOf(TimeOfDay(10, 0)) },
                days = r.schedule.days,
                at = r.schedule.oneOffAt,
                note = r.note.orEmpty(),
                enabled = r.enabled,
            )
    }
}
