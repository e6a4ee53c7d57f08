package app.aldebex.engine.voice

import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.AddressForm
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Builds spoken Persian clarification questions.
 *
 * [AddressForm] selects between the informal and the polite form of address.
 */
object Questions {
    /** The "say" verb in the chosen form of address ("... یک بار دیگر بگو/بگویید"). */
    private fun say(form: AddressForm) = if (form == AddressForm.TO) "بگو" else "بگویید"

    // ----- Repairs when the whole command was lost -----

    fun notHeard(form: AddressForm) = Clarification(ClarificationKind.NOT_HEARD,
        "نشنیدم. یک بار دیگر ${say(form)}.")

    fun notUnderstood(form: AddressForm) = Clarification(ClarificationKind.NOT_UNDERSTOOD,
        "متوجه نشدم. یک بار دیگر ${say(form)}.")

    // ----- Missing required field -----

    fun whoCall() = Clarification(ClarificationKind.WHO, "به چه کسی زنگ بزنم؟")

    /**
     * Shares the WHO kind with whoCall; only the wording differs.
     */
    fun whoMessage() = Clarification(ClarificationKind.WHO, "برای چه کسی بفرستم؟")

    fun whatMessage() = Clarification(ClarificationKind.WHAT_MESSAGE, "چه بنویسم؟")

    /**
     * Backticks are required because `when` is a Kotlin keyword.
     */
    fun `when`() = Clarification(ClarificationKind.WHEN, "برای چه ساعتی؟")

    /** The requested time has already passed; ask for the time again. */
    fun timePassed() = Clarification(ClarificationKind.WHEN,
        "آن ساعت گذشته است. برای چه ساعتی؟")

    /** A day was resolved ("فردا", a weekday) but its time-of-day is missing. */
    fun whenOnDay(day: LocalDate, today: LocalDate): Clarification {
        // Counts whole calendar days from today, so a past day (negative) or one three or more
        // days ahead falls through to its weekday name, e.g. Monday to Thursday gives 3.
        val dayWord = when (ChronoUnit.DAYS.between(today, day)) {
            0L -> "امروز"
            1L -> "فردا"
            // The zero-width non-joiner keeps the two parts of the word visually separate without
            // a space.
            2L -> "پس\u200cفردا"
            else -> PersianCalendarNames.weekdayName(day.dayOfWeek)
        }
        return Clarification(ClarificationKind.WHEN, "$dayWord چه ساعتی؟")
    }

    // ----- Resolution repairs (need-info for a field that didn't resolve) -----

    fun contactNotFound(phrase: String) = Clarification(ClarificationKind.CONTACT_NOT_FOUND,
        "«$phrase» را در فهرست عزیزان پیدا نکردم. چه کسی؟")

    fun whichApp(phrase: String?) = Clarification(ClarificationKind.WHICH_APP,
        if (phrase == null) "کدام برنامه را باز کنم؟"
        else "برنامه\u0654 «$phrase» را پیدا نکردم. کدام برنامه؟")

    /** "منظورتان [X] است یا [Y]؟" */
    fun whichContact(candidates: List<Candidate>, form: AddressForm): Clarification {
        val names = candidates.map { it.label }
        // An empty list yields an empty name list, so the question is only the lead word and "؟".
        val listed = when (names.size) {
            0, 1 -> names.joinToString()
            2 -> "${names[0]} است یا ${names[1]}"
            else -> names.dropLast(1).joinToString("، ") + " یا " + names.last()
        }
        val lead = if (form == AddressForm.TO) "منظورت" else "منظورتان"
        // Three or more names read "which is it: A، B یا C"; two read "X است یا Y".
        val question = if (names.size > 2) "$lead کدام است: $listed"
            else "$lead $listed"
        return Clarification(ClarificationKind.WHICH_CONTACT, "$question؟", candidates = candidates)
    }

    private fun digits(n: Int) = PersianDigits.toPersian(n)
}
