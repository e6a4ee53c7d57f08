package app.aldebex.engine.voice

import app.aldebex.engine.text.Jalali
import app.aldebex.engine.text.JalaliDate
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianNumbers
import app.aldebex.engine.text.PersianText
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Parses a time phrase out of the tokens of a Persian utterance: relative offsets
 * ("یک ساعت دیگه", "نیم ساعت دیگه"), clock times ("ساعت ۲:۳۰", "هشت و ربع", "نصف شب"),
 * day words and weekdays ("امروز", "فردا", "جمعه"), Jalali dates, meal times
 * ("بعد از شام", "سر ناهار") and dayparts ("عصر", "ظهر").
 *
 * A 1–12 clock with no period and no day may be morning or evening, so the next of both
 * readings is taken.
 *
 * [Result.consumed] holds the indices of the tokens the time phrase claimed.
 */
object TimePhraseParser {
    /** The parsed instant or bare day, with the token indices it consumed. */
    data class Result(
        val at: LocalDateTime?,
        val dayOnly: LocalDate?,
        val consumed: Set<Int>,
        val explicitDay: Boolean,
    ) {
        /** Whether a time or at least a day was found. */
        val found: Boolean get() = at != null || dayOnly != null
    }

    fun parse(tokens: List<String>, now: LocalDateTime, meals: MealTimes): Result {
        // relative and clockAt add indices to this same set. It is sorted, so consumed lists
        // indices in ascending order.
        val used = sortedSetOf<Int>()

        // 1) Relative offset: "تا یک ساعت دیگه" / "نیم ساعت دیگه" / "۲۵ دقیقه بعد".
        relative(tokens, now, used)?.let { return Result(it, null, used, false) }

        var day: LocalDate? = null
        var period: Period? = null
        var clock: LocalTime? = null
        var mealTime: LocalTime? = null

        // Tokens are matched left to right; a branch that claims several tokens moves i past them.
        var i = -1
        while (i + 1 < tokens.size) {
            i++
            val t = tokens[i]
            when {
                // -- day words --
                t == Utterance.fold("امروز") || t == Utterance.fold("امشب") -> {
                    day = now.toLocalDate(); used += i
                    if (t == Utterance.fold("امشب")) period = Period.NIGHT
                }
                t == Utterance.fold("فردا") || t == Utterance.fold("فرداشب") -> {
                    day = now.toLocalDate().plusDays(1); used += i
                    if (t == Utterance.fold("فرداشب")) period = Period.NIGHT
                }
                t == Utterance.fold("پسفردا") ||
                    (t == Utterance.fold("پس") && tokens.getOrNull(i + 1) == Utterance.fold("فردا")) -> {
                    day = now.toLocalDate().plusDays(2); used += i
                    if (t == Utterance.fold("پس") && tokens.getOrNull(i + 1) == Utterance.fold("فردا")) {
                        // Skipping "فردا" keeps the tomorrow branch from overwriting the day.
                        used += i + 1; i += 1
                    }
                }

                // -- dayparts --
                t == Utterance.fold("بعدازظهر") -> { period = Period.AFTERNOON; used += i }
                t == AFTER && tokens.getOrNull(i + 1) == FROM && tokens.getOrNull(i + 2) == Utterance.fold("ظهر") -> {
                    // Skipping "ظهر" keeps the PERIODS branch from setting NOON over AFTERNOON.
                    period = Period.AFTERNOON; used += listOf(i, i + 1, i + 2); i += 2
                }
                (t == AFTER || t == BEFORE) && tokens.getOrNull(i + 1) == FROM &&
                    tokens.getOrNull(i + 2) in MEALS -> {
                    val meal = mealTimeFor(MEALS.getValue(tokens[i + 2]), now, meals)
                    // With dinner at 20:00, "بعد از شام" is 20:30 and "قبل از شام" is 19:30.
                    mealTime = if (t == AFTER) meal.plusMinutes(30) else meal.minusMinutes(30)
                    used += listOf(i, i + 1, i + 2); i += 2
                }
                (t == Utterance.fold("موقع") || t == Utterance.fold("سر")) && tokens.getOrNull(i + 1) in MEALS -> {
                    mealTime = mealTimeFor(MEALS.getValue(tokens[i + 1]), now, meals)
                    used += listOf(i, i + 1); i += 1
                }
                (t == Utterance.fold("نصف") || t == Utterance.fold("نیمه")) &&
                    tokens.getOrNull(i + 1) == Utterance.fold("شب") -> {
                    // Skipping "شب" keeps the PERIODS branch from overriding MIDNIGHT with NIGHT.
                    period = Period.MIDNIGHT; used += listOf(i, i + 1); i += 1
                }
                t in PERIODS -> { period = PERIODS.getValue(t); used += i }

                // -- weekdays --
                t in WEEKDAYS || t == Utterance.fold("شنبه") -> {
                    var dow = WEEKDAYS.getValue(t)
                    val prev = tokens.getOrNull(i - 1)
                    // A split spelling such as "یک شنبه" names the weekday of its number word.
                    if (t == Utterance.fold("شنبه") && prev != null && prev in PREFIXED && i - 1 !in used) {
                        dow = PREFIXED.getValue(prev); used += i - 1
                    }
                    used += i
                    var d = nextWeekday(now.toLocalDate(), dow)
                    // "جمعه دیگه/بعد" = the جمعه a week out.
                    if (tokens.getOrNull(i + 1) in NEXT_WEEK &&
                        !(tokens.getOrNull(i + 1) == AFTER && tokens.getOrNull(i + 2) == FROM)
                    ) { d = d.plusWeeks(1); used += i + 1; i += 1 }
                    day = d
                }

                // -- "ساعت" followed by a clock --
                t == HOUR -> {
                    // "ساعت" is claimed only when a clock follows it. No context is required after
                    // it, so "ساعت ۸" counts where a bare "۸" would not.
                    clockAt(tokens, i + 1, used)?.let { clock = it; used += i }
                }

                else -> {
                    // -- Jalali calendar date: a day number followed by a month name --
                    val n = PersianNumbers.parse(tokens, i, allowHalf = false)
                    val month = n?.let { tokens.getOrNull(i + it.consumed) }
                    if (n != null && n.isWhole && month != null && month in MONTHS) {
                        val date = dateFromJalali(n.intValue, MONTHS.getValue(month), now.toLocalDate())
                        if (date != null) {
                            // The inclusive range claims the month token too. i lands on it, and
                            // the loop then steps past it.
                            day = date; for (k in i..i + n.consumed) used += k; i += n.consumed
                        }
                    } else if (clock == null && n != null && i !in used) {
                        // -- a bare clock, counted only with minutes, a fraction or a period --
                        clockAt(tokens, i, used, requireContext = true)
                            ?.let { clock = it }
                    }
                }
            }
        }

        // A clock takes its period; otherwise a meal time, else the period's default time.
        val p = period
        val time: LocalTime? = when {
            // clock is assigned inside lambdas, so Kotlin cannot smart-cast it and needs !!.
            clock != null -> applyPeriod(clock!!, p)
            mealTime != null -> mealTime
            p != null -> p.defaultTime
            else -> null
        }

        if (time == null) {
            // A day with no clock (e.g. "فردا") is reported as just the day.
            return if (day != null) Result(null, day, used, explicitDay = true) else Result(null, null, used, false)
        }

        // Midnight, and a night time before 5:00, fall on the following day.
        if (day != null) {
            // "امشب ساعت ۲" lands on 2:00 the next day, and "فردا نصف شب" on 0:00 the day after
            // tomorrow.
            val midNight = p == Period.MIDNIGHT || (p == Period.NIGHT && time.hour < 5)
            val at = if (!midNight) LocalDateTime.of(day, time) else LocalDateTime.of(day.plusDays(1), time)
            return Result(at, null, used, true)
        }

        // A 1–12 clock with no period and no day has a morning and an evening reading;
        // the earliest reading still ahead is taken (past times roll to tomorrow).
        val ambiguous12 = clock != null && p == null && clock!!.hour in 1..12
        val candidates = if (ambiguous12) {
            // Both readings of the hour: 8 gives 8:00 and 20:00, and 12 gives 0:00 and 12:00. At
            // 21:00, "ساعت ۸" lands on 8:00 tomorrow.
            listOf(clock!!.withHour(clock!!.hour % 12), clock!!.withHour(clock!!.hour % 12 + 12))
        } else listOf(time)
        val today = now.toLocalDate()
        val next = candidates.flatMap { listOf(LocalDateTime.of(today, it), LocalDateTime.of(today.plusDays(1), it)) }
            .filter { it.isAfter(now) }.minByOrNull { it }!!
        return Result(next, null, used, false)
    }

    // -- relative -------------------------------------------------------

    private fun relative(tokens: List<String>, now: LocalDateTime, used: MutableSet<Int>): LocalDateTime? {
        // Every start index is tried, and the first offset followed by a tail wins. used is
        // touched only on success.
        for (i in tokens.indices) {
            var off = i
            val amount: Double
            // "نیم ساعت دیگه" where half is the number word itself (no preceding numeral).
            if (tokens[off] == HALF) {
                off += 1; amount = 0.5
            } else {
                val numResult = PersianNumbers.parse(tokens, off, allowHalf = false) ?: continue
                off += numResult.consumed; amount = numResult.value
            }
            val unit = tokens.getOrNull(off)
            // Bare quarters: "یک ربع دیگه" = 15 min.
            if (unit != null) {
                var minutes = when (unit) {
                    MINUTE -> amount
                    // "دو ربع دیگه" is 2 × 15 = 30 minutes.
                    QUARTER -> 15 * amount
                    HOUR -> 60 * amount
                    else -> continue
                }
                off += 1
                // "یک ساعت و نیم دیگه" / "یک ساعت و ربع دیگه".
                val first = if (unit == HOUR && tokens.getOrNull(off) == AND) tokens.getOrNull(off + 1) else null
                if (first == HALF) { minutes += 30; off += 2 } else if (first == QUARTER) { minutes += 15; off += 2 }
                // The offset counts only when a tail such as "دیگه" or "بعد" follows it.
                if (tokens.getOrNull(off) in RELATIVE_TAIL) {
                    // The inclusive range claims the tail word as well.
                    for (k in i..off) used += k
                    if (i > 0 && tokens[i - 1] == TA) used += i - 1
                    // Fractional minutes are cut off, so "نیم دقیقه دیگه" adds 0 minutes.
                    return now.plusMinutes(minutes.toLong())
                }
            }
        }
        return null
    }

    // -- absolute clock -------------------------------------------------

    /**
     * Parse a clock time starting at [start]: "8:30", a count of quarters or minutes before an
     * hour ("یک ربع به هشت"), or an hour with an optional fraction, quarter or minute count
     * ("هشت و ربع", "هشت و ده دقیقه"). The claimed tokens are added to [used]. With
     * [requireContext] a whole bare hour counts only if minutes, a fraction or a following
     * period word mark it as a time (a "هشت کیلو" is a quantity, not a clock).
     */
    private fun clockAt(
        tokens: List<String>, start: Int, used: MutableSet<Int>, requireContext: Boolean = false,
    ): LocalTime? {
        // 8:30
        val joined = tokens.getOrNull(start) ?: return null
        // A token with a colon is either a valid H:M clock or rejects the start outright. "25:10"
        // gives null without trying the other forms.
        if (':' in joined) {
            val parts = joined.split(':')
            val h = parts[0].toIntOrNull(); val m = parts.getOrNull(1)?.toIntOrNull()
            if (h != null && h in 0..23 && m != null && m in 0..59) {
                used += start; return LocalTime.of(h, m)
            }
            return null
        }

        // "یک ربع به ۸" / "۱۵ دقیقه به ۸" = 8:00 minus the minutes: a numeral +
        // quarter/minute + "به" + hour counts back from the hour.
        run {
            val n1 = PersianNumbers.parse(tokens, start, allowHalf = false)
            val kw = n1?.let { tokens.getOrNull(start + it.consumed) }
            // The back form needs a count, then a quarter or minute word, then "به". "یک ربع به
            // هشت" is 8:00 minus 15 = 7:45.
            val back = (kw == QUARTER || kw == MINUTE) && tokens.getOrNull(start + (n1!!.consumed) + 1) == TO
            if (back) {
                val hourIdx = start + n1!!.consumed + 2
                PersianNumbers.parse(tokens, hourIdx, allowHalf = false)?.let { hr ->
                    if (!hr.isWhole || hr.intValue !in 1..24) return@let null
                    val backMin = if (kw == QUARTER) (n1.value * 15).toInt() else n1.intValue
                    for (k in start until hourIdx + hr.consumed) used += k
                    // Hour 24 becomes 0:00 and the subtraction wraps, so "ده دقیقه به ۲۴" is
                    // 23:50.
                    return LocalTime.of(hr.intValue % 24, 0).minusMinutes(backMin.toLong())
                }
            }
        }

        val n = PersianNumbers.parse(tokens, start, allowHalf = true) ?: return null
        val hour = n.intValue
        // 24 is accepted here and becomes 0:00 below.
        if (hour !in 0..24) return null

        // Any non-whole count reads as half past and marks the number as a clock.
        var minute = if (!n.isWhole) 30 else 0
        var off = start + n.consumed
        var anchored = !n.isWhole

        val after = tokens.getOrNull(off)
        when {
            // "هشت و ربع" => :15.
            n.isWhole && after == AND && tokens.getOrNull(off + 1) == QUARTER -> { minute = 15; off += 2; anchored = true }
            // "هشت و دو دقیقه" => whole and a minute count.
            n.isWhole && after == AND -> {
                val mn = PersianNumbers.parse(tokens, off + 1, allowHalf = false)
                    ?.takeIf { it.isWhole && it.intValue in 1..59 &&
                        tokens.getOrNull(off + 1 + it.consumed) == MINUTE }
                // This skips "و", the minute number and "دقیقه", so "هشت و ده دقیقه" is 8:10.
                if (mn != null) { minute = mn.intValue; off += 1 + mn.consumed + 1; anchored = true }
            }
        }
        val nextTok = tokens.getOrNull(off)
        // The period word or "بعد" only anchors the clock. It is left unclaimed so the main loop
        // can set the period from it.
        if (nextTok != null && (nextTok in PERIODS || nextTok == AFTER || nextTok == Utterance.fold("بعدازظهر"))) {
            anchored = true
        }
        // Indices are claimed only after this check, so a rejected bare number leaves used
        // unchanged.
        if (requireContext && !anchored) return null

        for (k in start until off) used += k
        return LocalTime.of(hour % 24, minute)
    }

    // -- period application ---------------------------------------------

    /**
     * Resolve a clock against its daypart: dawn and morning turn 12 into 0, noon moves 1–4
     * past noon, afternoon to sunset move 1–11 past noon, night moves 5–11 past noon and turns
     * 12 into 0, and midnight turns 12 into 0.
     */
    private fun applyPeriod(clock: LocalTime, period: Period?): LocalTime {
        val h = clock.hour
        val adj = when (period) {
            null -> h
            Period.DAWN, Period.MORNING -> if (h == 12) 0 else h
            Period.NOON -> if (h in 1..4) h + 12 else h
            Period.AFTERNOON, Period.EVENING, Period.SUNSET -> if (h in 1..11) h + 12 else h
            Period.NIGHT -> if (h in 5..11) h + 12 else if (h == 12) 0 else h
            Period.MIDNIGHT -> if (h == 12) 0 else h
        }
        return LocalTime.of(adj % 24, clock.minute)
    }

    // A negative index means the next meal still ahead today, else breakfast.
    private fun mealTimeFor(index: Int, now: LocalDateTime, meals: MealTimes): LocalTime {
        val candidates = listOf(meals.breakfast, meals.lunch, meals.dinner)
        return if (index >= 0) candidates[index]
        else candidates.firstOrNull { it.isAfter(now.toLocalTime()) } ?: meals.breakfast
    }

    private fun nextWeekday(today: LocalDate, dow: DayOfWeek): LocalDate {
        // This counts 0–6 days forward to the weekday, so from Wednesday (3) to Friday (5) is +2.
        var d = today.plusDays(((dow.value - today.dayOfWeek.value + 7) % 7).toLong())
        // The same weekday as today means next week. "جمعه" said on a Friday is seven days out,
        // and "جمعه دیگه" fourteen.
        if (d == today) d = d.plusWeeks(1)
        return d
    }

    private fun dateFromJalali(day: Int, month: Int, today: LocalDate): LocalDate? {
        val jt = JalaliDate.of(today)
        for (y in listOf(jt.year, jt.year + 1)) {
            // A day out of range for the month in that year, e.g. 31 in a 30-day month, is tried
            // in the next year only.
            if (day !in 1..Jalali.monthLength(y, month)) continue
            val date = Jalali.toGregorian(y, month, day)
            // Today counts. A date already past in this Jalali year moves to the next, and null is
            // returned if neither year fits.
            if (!date.isBefore(today)) return date
        }
        return null
    }

    private enum class Period(val defaultTime: LocalTime) {
        DAWN(LocalTime.of(5, 0)), MORNING(LocalTime.of(9, 0)), NOON(LocalTime.of(12, 0)),
        AFTERNOON(LocalTime.of(15, 0)), EVENING(LocalTime.of(17, 0)), SUNSET(LocalTime.of(18, 0)),
        NIGHT(LocalTime.of(21, 0)), MIDNIGHT(LocalTime.of(0, 0)),
    }

    // -- vocabulary -----------------------------------------------------

    private fun fold(s: String): String = Utterance.fold(s)

    private val HALF = Utterance.fold("نیم")
    private val MINUTE = Utterance.fold("دقیقه")
    private val HOUR = Utterance.fold("ساعت")
    private val QUARTER = Utterance.fold("ربع")
    private val AND = Utterance.fold("و")
    private val TA = Utterance.fold("تا")
    private val AFTER = Utterance.fold("بعد")
    private val BEFORE = Utterance.fold("قبل")
    private val FROM = Utterance.fold("از")
    private val TO = Utterance.fold("به")

    private val MEALS = mapOf(
        "صبحانه" to 0, "صبحونه" to 0, "ناهار" to 1, "نهار" to 1, "شام" to 2, "غذا" to -1,
    ).mapKeys { fold(it.key) }

    private val PERIODS = mapOf(
        "سحر" to Period.DAWN, "صبح" to Period.MORNING, "ظهر" to Period.NOON,
        "بعدازظهر" to Period.AFTERNOON, "عصر" to Period.EVENING, "غروب" to Period.SUNSET,
        "شب" to Period.NIGHT,
    ).mapKeys { fold(it.key) }

    private val WEEKDAYS = mapOf(
        "شنبه" to java.time.DayOfWeek.SATURDAY, "یکشنبه" to java.time.DayOfWeek.SUNDAY,
        "دوشنبه" to java.time.DayOfWeek.MONDAY, "سهشنبه" to java.time.DayOfWeek.TUESDAY,
        "چهارشنبه" to java.time.DayOfWeek.WEDNESDAY, "پنجشنبه" to java.time.DayOfWeek.THURSDAY,
        "جمعه" to java.time.DayOfWeek.FRIDAY,
    ).mapKeys { fold(it.key) }

    private val PREFIXED = mapOf(
        "یک" to java.time.DayOfWeek.SUNDAY, "دو" to java.time.DayOfWeek.MONDAY,
        "سه" to java.time.DayOfWeek.TUESDAY, "چهار" to java.time.DayOfWeek.WEDNESDAY,
        "پنج" to java.time.DayOfWeek.THURSDAY,
    ).mapKeys { fold(it.key) }

    private val MONTHS: Map<String, Int> = PersianCalendarNames.months
        .mapIndexed { i, m -> PersianText.matchKey(m) to (i + 1) }.toMap()

    private val NEXT_WEEK = setOf("دیگه", "دیگر", "آینده", "بعد", "بعدی").map { fold(it) }.toSet()
    private val RELATIVE_TAIL = setOf("دیگه", "دیگر", "بعد", "بعدش").map { fold(it) }.toSet()
}
