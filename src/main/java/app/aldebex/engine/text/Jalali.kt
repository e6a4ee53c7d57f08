package app.aldebex.engine.text

import java.time.LocalDate

/**
 * The Jalali (Solar Hijri) calendar. Leap years follow the break years of the 2820-year
 * arithmetic fitted to the vernal equinox, valid for Jalali years -61..3177.
 */
object Jalali {
    private val BREAKS = intArrayOf(
        -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
        1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178,
    )

    /** Years since the last leap year (0 = [jy] is leap) and the March day of 1 Farvardin [jy]. */
    private fun cal(jy: Int): Pair<Int, Int> {
        val gy = jy + 621
        var leapJ = -14
        var jp = BREAKS[0]
        var jump = 0
        for (i in 1 until BREAKS.size) {
            val jm = BREAKS[i]
            jump = jm - jp
            if (jy < jm) break
            leapJ += jump / 33 * 8 + jump % 33 / 4
            jp = jm
        }
        var n = jy - jp
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4
        if (jump % 33 == 4 && jump - n == 4) leapJ += 1
        val leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150
        val march = 20 + leapJ - leapG
        if (jump - n < 6) n = n - jump + (jump + 4) / 33 * 33
        var leap = ((n + 1) % 33 - 1) % 4
        if (leap == -1) leap = 4
        return leap to march
    }

    fun isLeap(year: Int): Boolean = cal(year).first == 0

    /** Days in [month] (1..12) of [year]: 31 for the first six, 30 for the next five, then 29 or 30. */
    fun monthLength(year: Int, month: Int): Int = when {
        month <= 6 -> 31
        month <= 11 -> 30
        isLeap(year) -> 30
        else -> 29
    }

    fun toGregorian(year: Int, month: Int, day: Int): LocalDate {
        val nowruz = LocalDate.of(year + 621, 3, cal(year).second)
        return nowruz.plusDays(((month - 1) * 31 - month / 7 * (month - 7) + day - 1).toLong())
    }

    fun fromGregorian(date: LocalDate): JalaliDate {
        var year = date.year - 621
        val (leap, march) = cal(year)
        var k = date.toEpochDay() - LocalDate.of(date.year, 3, march).toEpochDay()
        if (k >= 0) {
            if (k <= 185) return JalaliDate(year, 1 + (k / 31).toInt(), (k % 31).toInt() + 1)
            k -= 186
        } else {
            year -= 1
            k += 179
            if (leap == 1) k += 1
        }
        return JalaliDate(year, 7 + (k / 30).toInt(), (k % 30).toInt() + 1)
    }
}

/** A day of the Jalali calendar; [month] and [day] count from 1. */
data class JalaliDate(val year: Int, val month: Int, val day: Int) {
    fun toGregorian(): LocalDate = Jalali.toGregorian(year, month, day)

    companion object {
        fun of(date: LocalDate): JalaliDate = Jalali.fromGregorian(date)
    }
}
