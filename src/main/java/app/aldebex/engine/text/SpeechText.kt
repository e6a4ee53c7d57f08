package app.aldebex.engine.text

/**
 * Makes text readable aloud by the TTS voice.
 *
 * Every clock time, every number and every phone number is rendered in
 * words, and everything else that is not speech is taken out, before the text
 * reaches the speaker.
 */
object SpeechText {

    /**
     * The lookarounds keep a time from matching inside a longer digit run such as 123:45.
     */
    private val TIME = Regex(
        "(?<![\\d۰-۹])([0-9۰-۹]{1,2}):([0-9۰-۹]{2})(?![\\d۰-۹])"
    )
    private val NUMBER = Regex("[0-9۰-۹٠-٩]+([.٫][0-9۰-۹٠-٩]+)?")
    private val PHONE = Regex("\\+?[0-9۰-۹٠-٩][0-9۰-۹٠-٩\\s-]{5,}[0-9۰-۹٠-٩]")

    /**
     * Prepares text for the voice: phone numbers digit by digit, times in
     * words, other numbers in words, and symbols that are not words removed.
     */
    fun prepare(text: String): String {
        // Order matters: phone numbers go first so their digits are not read as one large number,
        // and times before plain numbers so 8:30 is not read as two numbers.
        var t = text

        // A phone number is read digit by digit, in groups.
        t = PHONE.replace(t) { m ->
            val digits = PersianDigits.toLatin(m.value).filter { it.isDigit() }
            // The pattern also counts spaces and dashes, so a match with fewer than seven digits
            // is left as written.
            if (digits.length < 7) m.value else phone(digits)
        }
        t = TIME.replace(t) { m ->
            val h = PersianDigits.toLatin(m.groupValues[1]).toIntOrNull()
            val min = PersianDigits.toLatin(m.groupValues[2]).toIntOrNull()
            // An hour above 24 is not a clock time and is left untouched.
            if (h == null || min == null || h > 24) m.value else clock(h, min)
        }
        t = NUMBER.replace(t) { m ->
            val value = PersianDigits.toLatin(m.value).replace('٫', '.').toDoubleOrNull()
            if (value == null) m.value
            else PersianNumbers.toWords(value) ?: m.value
        }
        return t
            // A quotation that follows a word is set off with a comma; the
            // quotation marks themselves are dropped.
            .replace(Regex("(?<=[\\p{L}\\p{Nd}])\\s+«"), "، ")
            .replace("«", "")
            .replace("»", "")
            .replace("\"", "")
            .replace(Regex("\\s*[/|]\\s*"), "، ")
            // A spaced dash between words becomes a pause.
            .replace(Regex("(?<=\\S)\\s+-\\s+(?=\\S)"), "، ")
            // Symbols are not words; anything but letters, digits and
            // punctuation is dropped.
            .replace(Regex("[^\\p{L}\\p{M}\\p{Nd}\\s،.؟?!:؛,‌]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /** A clock time in words on a 12-hour dial, with quarter and half hours named. */
    fun clock(hour: Int, minute: Int): String {
        val twelve = hour % 12
        val h = if (twelve == 0) 12 else twelve
        val hWords = PersianNumbers.toWords(h)
        return when (minute) {
            0 -> hWords
            30 -> "$hWords و نیم"
            15 -> "$hWords و ربع"
            // Quarter to the next hour, wrapping from 12 to 1: 12:45 reads as a quarter to one.
            45 -> "یه ربع به ${PersianNumbers.toWords(if (h == 12) 1 else h + 1)}"
            else -> "$hWords و ${PersianNumbers.toWords(minute)} دقیقه"
        }
    }

    /** `09120000000` → digits one group at a time, the way numbers are read. */
    fun phone(digits: String): String {
        // An 11-digit number is grouped 4-3-4; anything else in threes.
        val groups = if (digits.length == 11) listOf(
            digits.substring(0, 4),
            digits.substring(4, 7),
            digits.substring(7)
        ) else digits.chunked(3)
        return groups.joinToString("، ") { group ->
            group.map { PersianNumbers.toWords(it.digitToInt()) }.joinToString(" ")
        }
    }
}
