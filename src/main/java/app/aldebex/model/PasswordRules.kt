package app.aldebex.model

import java.text.Normalizer

/**
 * Password length counting and normalization rules.
 */
object PasswordRules {
    /** Minimum password length in Unicode code points. */
    const val MIN_LENGTH: Int = 8

    /** Maximum password length in Unicode code points. */
    const val MAX_LENGTH: Int = 128

    /**
     * Deterministic Farsi normalization: Persian/Arabic digits map to ASCII, Arabic Ya/Kaf map
     * to Farsi forms, and the string is NFC-composed.
     */
    fun normalize(raw: String): String {
        val nfc =
            buildString(raw.length) {
                // Walks UTF-16 units; surrogate halves pass through unchanged because every mapped
                // character is in the BMP.
                for (ch in raw) {
                    append(
                        when {
                            // Offset from the zero digit, e.g. U+06F5 - U+06F0 = 5 gives '5'.
                            ch in ('\u06F0'..'\u06F9') -> ('0' + (ch - '\u06F0'))
                            ch in ('\u0660'..'\u0669') -> ('0' + (ch - '\u0660'))
                            ch == '\u064A' || ch == '\u0649' -> '\u06CC'
                            ch == '\u0643' -> '\u06A9'
                            else -> ch
                        },
                    )
                }
            }
        // Runs after the mapping, so a letter plus mark with a precomposed form counts as one code
        // point.
        return Normalizer.normalize(nfc, Normalizer.Form.NFC)
    }

    /**
     * Length in Unicode code points after [normalize].
     */
    fun length(raw: String): Int = normalize(raw).let { it.codePointCount(0, it.length) }

    /** True when [raw] falls inside the [MIN_LENGTH]..[MAX_LENGTH] window. */
    fun isAcceptable(raw: String): Boolean = length(raw) in MIN_LENGTH..MAX_LENGTH
}
