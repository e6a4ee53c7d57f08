package app.aldebex.model

/**
 * The compressed audio codec a talk session uses.
 *
 * The numeric identifiers are fixed; do not renumber.
 */
enum class TalkCodec(val id: Int) {
    /**
     * of() returns the first match, so every id must stay unique.
     */
    OPUS(1),
    AAC_ELD(2),
    PCMU(3);

    companion object {
        /** Returns the codec with the given id, or null if none matches. */
        fun of(id: Int): TalkCodec? = entries.firstOrNull { it.id == id }
    }
}
