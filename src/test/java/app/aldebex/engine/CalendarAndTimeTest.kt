/*
 * Checks Jalali date conversion, Persian date and relative-time wording, tokenizing and spoken
 * time phrases against fixed Gregorian dates. Every relative case uses a fixed now of 10:00 on
 * 2026-12-16, so results never depend on the clock. Conversions are checked at Nowruz, across leap
 * and common years, and by a long round trip.
 */
package app.aldebex.engine

import app.aldebex.engine.text.Jalali
import app.aldebex.engine.text.JalaliDate
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianText
import app.aldebex.engine.text.PersianTime
import app.aldebex.engine.voice.MealTimes
import app.aldebex.engine.voice.TimePhraseParser
import app.aldebex.engine.voice.Utterance
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarAndTimeTest {
    @Test
    fun jalaliConvertsBothWaysAcrossNowruzAndLeapYears() {
        assertEquals(JalaliDate(1403, 1, 1), JalaliDate.of(LocalDate.of(2024, 3, 20)))
        // The day before Nowruz 1404 is Esfand 30, so 1403 is a leap year.
        assertEquals(JalaliDate(1403, 12, 30), JalaliDate.of(LocalDate.of(2025, 3, 20)))
        assertEquals(JalaliDate(1404, 1, 1), JalaliDate.of(LocalDate.of(2025, 3, 21)))
        assertEquals(JalaliDate(1405, 9, 25), JalaliDate.of(LocalDate.of(2026, 12, 16)))
        assertEquals(LocalDate.of(2026, 12, 16), Jalali.toGregorian(1405, 9, 25))
        assertEquals(30, Jalali.monthLength(1403, 12))
        // 1404 is a common year, so Esfand has 29 days.
        assertEquals(29, Jalali.monthLength(1404, 12))
        var d = LocalDate.of(2019, 1, 1)
        // 3000 consecutive days from 2019-01-01 (about 8.2 years) must all convert to Jalali and
        // back unchanged.
        repeat(3000) {
            val j = JalaliDate.of(d)
            assertEquals(d, Jalali.toGregorian(j.year, j.month, j.day))
            d = d.plusDays(1)
        }
    }

    @Test
    fun datesAndRelativeTimesReadInPersian() {
        val wed = LocalDate.of(2026, 12, 16)
        assertEquals("چهارشنبه ۲۵ آذر", PersianCalendarNames.weekdayDayMonth(wed))
        assertEquals("۲۵ آذر ۱۴۰۵", PersianCalendarNames.fullDate(wed))
        val now = LocalDateTime.of(2026, 12, 16, 10, 0)
        // The target is the next calendar day at 20:30, which is 10.5 hours after now.
        assertEquals("فردا ساعت ۸ و نیم شب", PersianTime.describeWhen(LocalDateTime.of(2026, 12, 17, 20, 30), now))
        // Now is turned into epoch milliseconds in the Tehran zone, the zone that relative
        // measures against.
        val ms = now.atZone(PersianTime.TEHRAN).toInstant().toEpochMilli()
        assertEquals("۵ دقیقه پیش", PersianTime.relative(ms - 5 * 60_000, ms))
        // Twenty hours before 10:00 is 14:00 on the previous day, so a day word is used and not a
        // count of hours.
        assertEquals("دیروز", PersianTime.relative(ms - 20 * 3_600_000L, ms))
        assertEquals("امروز", PersianTime.dayHeader(wed, wed))
    }

    @Test
    fun tokensSplitOnSpacesAndPunctuation() {
        // The comma is treated as a separator and dropped, leaving three tokens.
        assertEquals(3, PersianText.tokens("فردا، ساعت ۸").size)
    }

    @Test
    fun timePhrasesResolveAgainstNow() {
        val now = LocalDateTime.of(2026, 12, 16, 10, 0)
        // Each phrase is parsed against the same fixed now and default meal times.
        fun parse(s: String) = TimePhraseParser.parse(Utterance.of(s).tokens, now, MealTimes())
        assertEquals(LocalDateTime.of(2026, 12, 17, 8, 0), parse("فردا ساعت ۸ صبح").at)
        // The same day's 21:30 is chosen for the 9:30 phrase.
        assertEquals(LocalDateTime.of(2026, 12, 16, 21, 30), parse("امشب ساعت ۹:۳۰").at)
        // A Jalali date already past this year moves to the next one.
        assertEquals(LocalDate.of(2027, 3, 21), parse("۱ فروردین").dayOnly)
        val day = parse("جمعه")
        // Friday resolves to 2026-12-18, two days after the Wednesday now.
        assertEquals(LocalDate.of(2026, 12, 18), day.dayOnly)
        assertTrue(day.explicitDay)
        // "بعد" opens the afternoon here, not the week after.
        assertEquals(LocalDateTime.of(2026, 12, 18, 15, 0), parse("جمعه بعد از ظهر").at)
        assertFalse(parse("سلام").found)
        // 25 minutes after 10:00 gives 10:25, and the safe call tolerates a result with no time.
        assertEquals(LocalTime.of(10, 25), parse("۲۵ دقیقه بعد").at?.toLocalTime())
    }
}
