package app.aldebex.engine.blueprint

/**
 * Fixed pill palette: hex colours with their display names.
 */
object PillPalette {
    data class Entry(val hex: String, val name: String)

    val ALL: List<Entry> = listOf(
        Entry("#E07A5F", "قرمز آجری"),
        Entry("#F0A63A", "نارنجی"),
        Entry("#F2F2F2", "سفید"),
        Entry("#7ACFC9", "فیروزه‌ای"),
        Entry("#2C7FB8", "آبی"),
        Entry("#7A4B9A", "بنفش"),
        Entry("#3F7A3A", "سبز"),
    )

    /**
     * Matches case-insensitively; a null or unlisted hex gives null.
     */
    fun nameOf(hex: String?): String? = ALL.firstOrNull { it.hex.equals(hex, ignoreCase = true) }?.name

    /** true when black text would be more legible than white on this hex. */
    fun isLight(hex: String?): Boolean {
        // A null hex, or one ColorMath.parse cannot read, counts as dark.
        val rgb = hex?.let { ColorMath.parse(it) } ?: return false
        // On a tie, black text is preferred.
        return ColorMath.contrast(rgb, 0x000000) >= ColorMath.contrast(rgb, 0xFFFFFF)
    }
}
