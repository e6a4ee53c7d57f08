package app.aldebex.engine.text

import java.time.DayOfWeek
import java.time.LocalDate

/** Persian names of the Jalali months and the weekdays, and the dates written with them. */
object PersianCalendarNames {
    /** Farvardin first. */
    val months: List<String> = listOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
    )

    /** Saturday first, as the Iranian week runs. */
    val weekdaysSaturdayFirst: List<String> = listOf(
        "شنبه", "یک\u200cشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنج\u200cشنبه", "جمعه",
    )

    fun monthName(month: Int): String = months[month - 1]

    fun weekdayName(day: DayOfWeek): String = weekdaysSaturdayFirst[(day.value + 1) % 7]

    /** `۲۵ آذر` */
    fun dayMonth(date: LocalDate): String {
        val j = JalaliDate.of(date)
        return "${PersianDigits.toPersian(j.day)} ${monthName(j.month)}"
    }

    /** `سه‌شنبه ۲۵ آذر` */
    fun weekdayDayMonth(date: LocalDate): String = "${weekdayName(date.dayOfWeek)} ${dayMonth(date)}"

    /** `۲۵ آذر ۱۴۰۵` */
    fun fullDate(date: LocalDate): String =
        "${dayMonth(date)} ${PersianDigits.toPersian(JalaliDate.of(date).year)}"
}
