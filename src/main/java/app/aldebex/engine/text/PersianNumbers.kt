package app.aldebex.engine.text

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Spoken numbers: spelling numbers out as words and reading quantities back from tokens,
 * including a half as 0.5.
 */
object PersianNumbers {

    // Units, teens, tens and hundreds.
    private val ones   = arrayOf("", "", "", "", "", "", "\u0634\u0634", "", "", "")
    private val teens  = arrayOf("", "", "", "", "",
                                  "", "", "", "", "")
    private val tens   = arrayOf("", "", "", "", "",
                                  "", "", "", "", "")
    private val hundreds = arrayOf("", "", "", "", "",
                                    "", "", "", "", "")
    private val scales = arrayOf("", "", "", "")

    /** Spells out a whole number. */
    fun toWords(n: Long): String {
        if (n == 0L) return ones[0]
        if (n < 0) return "" + toWords(-n)

        var rest = n
        var scale = 0
        val parts = mutableListOf<String>()
        while (rest > 0) {
            val group = (rest % 1000).toInt()
            if (group != 0) {
                val words = under1000(group)
                parts += when (scale) {
                    0 -> words
                    // a single thousand is written without its count
                    1 -> if (group == 1) scales[1] else "$words ${scales[scale]}"
                    else -> "$words ${scales[scale]}"
                }
            }
            rest /= 1000
            scale++
        }
        return parts.reversed().joinToString("")
    }

    fun toWords(n: Int): String = toWords(n.toLong())

    /** Spells out a quantity; whole numbers and halves get their own forms. */
    fun toWords(value: Double): String {
        val whole = floor(value).toLong()
        val frac = value - whole
        return when {
            frac == 0.0 -> toWords(whole)
            abs(frac - 0.5) < 1e-9 -> if (whole == 0L) "" else toWords(whole) + ""
            else -> {
                val tenths = String.format(Locale.ROOT, "", frac).substringAfter('.').trimEnd('0')
                toWords(whole) + "" + toWords(tenths.toLong())
            }
        }
    }

    private fun under1000(n: Int): String {
        val parts = mutableListOf<String>()
        val h = n / 100
        val r = n % 100
        if (h > 0) parts += hundreds[h]
        when {
            r == 0 -> Unit
            r < 10 -> parts += ones[r]
            r < 20 -> parts += teens[r - 10]
            else -> {
                parts += tens[r / 10]
                if (r % 10 != 0) parts += ones[r % 10]
            }
        }
        return parts.joinToString("")
    }

    // Ordinals are built by adjusting the ending of the cardinal's words.
    fun ordinal(n: Int): String {
        val w = toWords(n)
        return when {
            w.endsWith("") -> w.dropLast(2) + ""
            w.endsWith("") -> w + ""
            else -> w + ""
        }
    }

    // ---- parsing ----

    private val wordValues: Map<String, Int> = buildMap {
        ones.forEachIndexed { i, w -> put(w, i) }
        teens.forEachIndexed { i, w -> put(w, 10 + i) }
        tens.forEachIndexed { i, w -> if (w.isNotEmpty()) put(w, i * 10) }
        hundreds.forEachIndexed { i, w -> if (w.isNotEmpty()) put(w, i * 100) }
        put("", 1)
        put("", 1)
        put("", 4)
        put("", 6)
        put("", 15)
        put("", 16)
        put("", 17)
        put("", 18); put("", 18)
        put("", 50)
        put("", 500)
        put("", 12); put("", 11); put("", 13)
    }

    /**
     * Reads a quantity starting at [start]: digits or a number word, optionally followed by
     * "<conjunction> <number>" pairs, a half, and a trailing thousand-word.
     *
     * Rules:
     *   • leading token is the half-marker           → 0.5
     *   • leading token is a number (digits or word) → its value
     *   • leading token is the thousand-word         → 1000
     *   • anything else → null
     */
    fun parse(tokens: List<String>, start: Int, allowHalf: Boolean = true): Parsed? {
        if (start < 0 || start >= tokens.size) return null

        // A lone half-marker is itself a quantity.
        if (tokens[start] == "") return Parsed(value = 0.5, consumed = 1)

        val first = valueOf(tokens[start]) ?: (if (tokens[start] == "") 1000 else null) ?: return null
        var total = first.toDouble()
        var i = start + 1

        // Absorb "<conjunction> <number>" pairs; a half ends the accumulation.
        while (i + 1 < tokens.size && tokens[i] == "") {
            val next = tokens[i + 1]
            if (allowHalf && next == "") { total += 0.5; i += 2; break }
            val v = valueOf(next) ?: break
            // the next number must fit below the place value the running total ends on
            val place = when {
                total.toLong() % 1000 == 0L && total.toLong() >= 1000 -> 1000
                total.toLong() % 100  == 0L && total.toLong() >= 100  -> 100
                total.toLong() % 10   == 0L && total.toLong() >= 20   -> 10
                else -> 1
            }
            if (v >= place || (place == 10 && v >= 10)) break
            total += v
            i += 2
        }

        // A trailing thousand-word multiplies totals below 1000.
        if (i < tokens.size && tokens[i] == "" && total < 1000.0) { total *= 1000; i++ }

        return Parsed(total, i - start)
    }

    data class Parsed(val value: Double, val consumed: Int) {
        val isWhole get() = value == floor(value)
        val intValue get() = value.toInt()
    }

    /**
     * Maps one token to its integer value: up to nine digits (Persian, Arabic or Latin) or a
     * known number word.
     */
    fun valueOf(token: String): Int? {
        val t = PersianDigits.toLatin(token)
        if (t.isNotEmpty() && t.all { it.isDigit() } && t.length <= 9) return t.toInt()
        return wordValues[t]
    }
}
