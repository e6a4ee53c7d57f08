package app.aldebex.engine.text

/**
 * String hygiene for Persian text: folds Arabic letter variants onto their Persian forms
 * ("ي"/"ى" → "ی", "ك" → "ک"), drops diacritics, tatweel and invisible marks, and tidies
 * spaces and ZWNJ.
 */
object PersianText {
    const val ZWNJ = '\u200C' // half-space, joins word parts

    private const val FARSI_YEH = '\u06CC'
    private const val ARABIC_YEH = '\u064A'
    private const val ALEF_MAKSURA = '\u0649'
    private const val KEHEH = '\u06A9'
    private const val ARABIC_KAF = '\u0643'
    private const val HEH_DOACHASHMEE = '\u06BE'
    private const val HEH = '\u0647'
    private const val AE = '\u06D5' // kurdish-style ae
    private const val TATWEEL = '\u0640' // kashida, dropped

    private fun isDiacritic(c: Char) = c in '\u064B'..'\u065F' || c == '\u0670' || c in '\u0610'..'\u061A' ||
        c in '\u06D6'..'\u06ED'
    private fun isInvisibleJunk(c: Char) =
        c == '\u200B' || // ZERO WIDTH SPACE
        c == '\u200D' || c == '\uFEFF' || // ZW joiner, BOM
        c == '\u200E' || c == '\u200F' || // LRM, RLM
        c == '\u2066' || c == '\u2067' || c == '\u2068' || c == '\u2069' || // isolates
        c == '\u202A' || c == '\u202B' || c == '\u202C' // embeds

    // Any space-like thing we want as a plain ' ', including NBSP, narrow NBSP and thin space.
    private fun isSpaceLike(c: Char) =
        c.isWhitespace() || c == '\u00A0' || c == '\u202F' || c == '\u2009'

    /** Single pass over the input, then space/ZWNJ tidying. */
    fun normalize(input: String): String {
        val sb = StringBuilder(input.length)
        for (c in input) {
            when {
                c == ARABIC_YEH || c == ALEF_MAKSURA -> sb.append(FARSI_YEH)
                c == ARABIC_KAF  -> sb.append(KEHEH)
                c == HEH_DOACHASHMEE || c == AE -> sb.append(HEH)
                c == TATWEEL || isDiacritic(c) || isInvisibleJunk(c) -> Unit // drop
                isSpaceLike(c) -> sb.append(' ')
                else -> sb.append(c)
            }
        }
        return tidyZwnjAndSpaces(sb.toString())
    }

    /**
     * Cleans up spaces and half-spaces:
     *   • collapses runs of spaces into one and drops leading spaces
     *   • drops a ZWNJ that hangs before a space, at the start, or after another space/ZWNJ
     *   • trims trailing spaces and ZWNJ
     */
    private fun tidyZwnjAndSpaces(s: String): String {
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == ' ' -> {
                    // drop any ZWNJ that dangled off this space
                    while (out.isNotEmpty() && out.last() == ZWNJ) out.setLength(out.length - 1)
                    if (out.isNotEmpty() && out.last() != ' ') out.append(' ')
                }
                c == ZWNJ -> {
                    val left = out.lastOrNull()
                    if (left != null && left != ' ' && left != ZWNJ) out.append(ZWNJ)
                }
                else -> out.append(c)
            }
            i++
        }
        // Final trim of trailing whitespace/ZWNJ
        while (out.isNotEmpty() && (out.last() == ' ' || out.last() == ZWNJ)) out.setLength(out.length - 1)
        return out.toString()
    }

    /** Key for fuzzy equality: no spaces or ZWNJ, folded letter variants, letters and digits only. */
    fun matchKey(input: String): String {
        // toLatin first, so Persian and Latin digits give the same key
        val n = PersianDigits.toLatin(normalize(input))
        val sb = StringBuilder(n.length)
        for (c in n) when {
            c == ' ' || c == ZWNJ    -> Unit
            c == '\u0622' || c == '\u0623' || c == '\u0625' || c == '\u0671' -> sb.append('\u0627') // alef variants
            c == '\u0624' -> sb.append('\u0648')
            c == '\u0626' -> sb.append(FARSI_YEH)
            c == '\u0629' || c == '\u06C0' -> sb.append(HEH)            // ta-marbuta vs heh-goal
            else -> if (c.isLetterOrDigit()) sb.append(c.lowercaseChar())
        }
        return sb.toString()
    }

    /**
     * Tokenises a request string. Letters, digits, ZWNJ and '+' are kept; a ':' is kept only
     * between two digits so times stay whole; everything else becomes a space.
     */
    fun tokens(input: String): List<String> {
        val n = PersianDigits.toLatin(normalize(input))
        val sb = StringBuilder(n.length)
        for (i in n.indices) {
            val c = n[i]
            // keep ':' only when it joins two digits (10:30)
            if (c == ':' && i > 0 && i < n.length - 1 && n[i-1].isDigit() && n[i+1].isDigit()) {
                sb.append(c)
            } else if (c == ZWNJ) {
                sb.append(c)
            } else if (c.isLetterOrDigit()) {
                sb.append(c)
            } else if (c == '+') {
                sb.append(c)
            } else {
                sb.append(' ')
            }
        }
        return sb.split(' ').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Strips a trailing possessive suffix from a normalised word. */
    fun stripPossessive(word: String): String {
        val w = word.replace("", "")
        if (w.length > 3 && w.endsWith("") && w[w.length - 3] == HEH) return w.dropLast(2)
        if (w.length > 2 && w.endsWith(""))  return w.dropLast(1)
        return w
    }
}
