package app.aldebex.family.core

import app.aldebex.engine.text.PersianDigits
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * The parent-link invite code: six digits, presented as 3-3.
 *
 * [parse] accepts:
 *   - text carrying `code=` followed by six digits, such as the deep link;
 *   - otherwise any text whose digits number exactly six, e.g. a bare code, a code with
 *     surrounding whitespace, or the LTR isolates [display] adds;
 *   - Persian/Arabic digits, which are converted to Latin first.
 */
object LinkCodes {
    const val LENGTH = 6

    /** The deep-link grammar: host `link`, the code in the `code` query parameter. */
    private val DEEP_LINK = Regex("""aldebex://link/?\?code=(\d{6})""", RegexOption.IGNORE_CASE)

    /** The raw field text → a six-digit code, or null if it isn't one yet. */
    fun parse(raw: String): String? {
        // Converting to Latin first lets the \d pattern below, which matches only ASCII digits
        // here, see Persian input.
        val latin = PersianDigits.toLatin(raw.trim())
        // The first six digits after "code=" win, even if more digits follow them.
        Regex("""code=(\d{6})""").find(latin)?.groupValues?.get(1)?.let { return it }
        // Digits count wherever they sit: "123-456" and "12 34 56" both give 123456; five or seven
        // digits give null.
        val digits = latin.filter { it.isDigit() }
        return digits.takeIf { it.length == LENGTH }
    }

    /** The code inside our deep link, matched against the whole URI: a link that doesn't end
     *  at the digits yields null. */
    fun fromLink(uri: String?): String? = uri?.trim()?.let { DEEP_LINK.matchEntire(it) }?.groupValues?.get(1)

    /** Three digits, a space, three digits in Persian digits — the form a parent reads off and
     *  types back. Wrapped in LRI…PDI so the surrounding RTL Persian text can't reorder the
     *  digits. Any other length is shown ungrouped. */
    fun display(code: String): String {
        val grouped = if (code.length == LENGTH) {
            // 123456 → "123 456", then converted to Persian digits.
            PersianDigits.toPersian("${code.substring(0, 3)} ${code.substring(3)}")
        } else {
            PersianDigits.toPersian(code)
        }
        return Formats.ltr(grouped)
    }
}
