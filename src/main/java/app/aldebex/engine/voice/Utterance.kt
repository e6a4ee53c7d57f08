package app.aldebex.engine.voice

import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianText

/**
 * An utterance, tokenised and loosely normalised for matching commands against transcriptions.
 *
 * Tokens are folded before any comparison: tokens with digits are converted to Latin digits, the
 * rest are reduced to their match key, with "را" folded to "رو". The prefixes "می", "نمی" and
 * "بی" are joined to the word that follows them, so both spellings count as one token.
 */
class Utterance private constructor(
    /** Folded tokens: what we match against. */
    val tokens: List<String>,
    /** What to show back: the words as spoken, with Persian digits. */
    val display: List<String>,
) {
    /** The folded tokens joined without spaces. */
    val compact: String = tokens.joinToString("")

    val size get() = tokens.size

    val text: String get() = display.joinToString(" ")

    /** Whether the folded [phrase] occurs anywhere in [compact]. */
    fun containsPhrase(phrase: String): Boolean = compact.contains(foldPhrase(phrase))

    /** Whether the folded [phrase] is spoken at the very start. */
    fun startsWithPhrase(phrase: String): Boolean = compact.startsWith(foldPhrase(phrase))

    /**
     * Token range of a sub-sequence matching any of [seqs], searching from [from]. Each alternative
     * is folded like the tokens. The earliest match wins, then the longest one.
     */
    fun findSeq(seqs: List<List<String>>, from: Int = 0): IntRange? {
        var result: IntRange? = null
        for (seq in seqs) {
            // Alternatives are folded like the tokens, so "را" in a phrase matches a spoken "رو".
            val seq = of(seq.joinToString(" ")).tokens
            // An alternative longer than the tokens left from [from] makes this range empty, so it
            // cannot match.
            for (index in from..tokens.size - seq.size) {
                if (seq.indices.all { tokens[index + it] == seq[it] }) {
                    val range = index..<index + seq.size
                    // First occurrence, then longest.
                    if (result == null || range.first < result.first ||
                        (range.first == result.first && range.last > result.last)
                    ) {
                        result = range
                    }
                    // Only the first occurrence of each alternative is kept, since a later one
                    // could never win on position.
                    break
                }
            }
        }
        return result
    }

    /** The display words at [indices], joined by spaces. */
    fun displayOf(indices: Iterable<Int>): String = indices.joinToString(" ") { display[it] }.trim()

    /** The same utterance with those tokens removed. */
    fun without(indices: Set<Int>): Utterance =
        if (indices.isEmpty()) this else Utterance(
            tokens.filterIndexed { i, _ -> i !in indices },
            display.filterIndexed { i, _ -> i !in indices },
        )

    companion object {
        fun fold(token: String): String =
            if (token.any(Char::isDigit)) PersianDigits.toLatin(token)
            else PersianText.matchKey(token).let { if (it == RA) RO else it }

        // Goes through of(), so a phrase gets the same prefix joining and digit folding as the
        // utterance; "می رم" and "میرم" give the same key.
        fun foldPhrase(phrase: String): String = of(phrase).compact

        fun of(text: String): Utterance {
            val words = PersianText.tokens(text)
            val compact = ArrayList<String>(words.size)
            val spoken = ArrayList<String>(words.size)
            var index = 0
            while (index < words.size) {
                val word = words[index]
                val next = words.getOrNull(index + 1)
                // A prefix is joined only to a following word that starts with a letter, so "می ۵"
                // stays two tokens and a trailing prefix stands alone.
                if (word in prefixes && next != null && next.first().isLetter()) {
                    compact += fold(word + next)
                    // Prefix and word are shown joined by a zero-width non-joiner.
                    spoken += word + "\u200c" + next
                    index += 2
                } else {
                    compact += fold(word)
                    // Shown with Persian digits.
                    spoken += PersianDigits.toPersian(word)
                    index += 1
                }
            }
            // Both lists get one entry per token at the same index, so ranges from findSeq line up
            // with displayOf and without.
            return Utterance(compact, spoken)
        }

        private val prefixes = setOf("می", "نمی", "بی")

        // "را" is folded to "رو".
        private val RA = PersianText.matchKey("را")
        private val RO = PersianText.matchKey("رو")
    }
}
