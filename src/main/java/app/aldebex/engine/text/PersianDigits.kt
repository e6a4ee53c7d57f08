package app.aldebex.engine.text

/**
 * Digit converters between Persian/Arabic-Indic digits and Latin digits.
 *
 * Two ranges are in play: U+06F0..U+06F9 (Extended Arabic-Indic, used for Persian) and
 * U+0660..U+0669 (Arabic-Indic). Both are accepted and flattened onto Latin 0-9.
 */
object PersianDigits {
    private const val FA_ZERO = '\u06F0'
    private const val AR_ZERO = '\u0660'

    /**
     * Flattens Persian and Arabic-Indic digits to Latin. Everything else passes through
     * untouched. A new string is built only when something was actually swapped.
     *
     * The Arabic decimal separator U+066B is mapped to "." so decimals parse.
     */
    fun toLatin(input: String): String {
        var dirty = false
        val out = CharArray(input.length)
        for (i in input.indices) {
            val c = input[i]
            val mapped = when {
                c in FA_ZERO..(FA_ZERO + 9) -> { dirty = true; ('0' + (c - FA_ZERO)) }
                c in AR_ZERO..(AR_ZERO + 9) -> { dirty = true; ('0' + (c - AR_ZERO)) }
                c == '\u066B' -> { dirty = true; '.' }
                else -> c
            }
            out[i] = mapped
        }
        return if (dirty) String(out) else input
    }

    /** Latin digits → Persian digits. */
    fun toPersian(input: String): String {
        val out = CharArray(input.length)
        for (i in input.indices) {
            val c = input[i]
            out[i] = if (c in '0'..'9') (FA_ZERO + (c - '0')) else c
        }
        return String(out)
    }

    fun toPersian(number: Int): String = toPersian(number.toString())
    fun toPersian(number: Long): String = toPersian(number.toString())
}
