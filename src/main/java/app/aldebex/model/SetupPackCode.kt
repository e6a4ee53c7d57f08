package app.aldebex.model

/**
 * The 8-digit, human-transcribable activation code of an aldebex setup pack.
 *
 * Users type this code (optionally split into groups by spaces or dashes), so
 * normalisation keeps every digit it finds and drops everything else.
 * It accepts ASCII digits, Eastern Arabic digits (٠١٢٣٤٥٦٧٨٩) and
 * Extended/Persian Arabic digits (۰۱۲۳۴۵۶۷۸۹), and folds them into a single
 * canonical ASCII form.
 */
object SetupPackCode {

    /** Number of digits in a complete activation code. */
    const val LENGTH: Int = 8

    /**
     * Reduce [raw] to its canonical form: only ASCII digits, with Eastern
     * Arabic and Extended Arabic digits folded to their ASCII counterparts.
     */
    fun normalize(raw: String): String = buildString {
        // Empty input gives an empty string, and more than eight digits are kept rather than cut,
        // so isComplete is false for both. For example, "١٢٣٤-5678" normalizes to "12345678".
        for (ch in raw) {
            // The three digit ranges do not overlap, so branch order does not change the result.
            when {
                ch in '0'..'9' -> append(ch)
                // Extended (Persian/Urdu) Arabic digits ۰–۹
                ch in '۰'..'۹' -> append('0' + (ch - '۰'))
                // Eastern Arabic digits ٠–٩
                ch in '٠'..'٩' -> append('0' + (ch - '٠'))
                // anything else (spaces, dashes, Latin letters, …) is ignored
            }
        }
    }

    /** True once [raw] holds a full eight-digit code. */
    fun isComplete(raw: String): Boolean = normalize(raw).length == LENGTH

    /** Group a canonical code as `1234 5678` for display. */
    fun format(code: String): String =
        normalize(code).chunked(4).joinToString(" ")
}
