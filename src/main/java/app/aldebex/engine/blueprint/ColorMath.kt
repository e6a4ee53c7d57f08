package app.aldebex.engine.blueprint

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * WCAG 2.x relative-luminance colour math, pure and dependency-free.
 *
 * Pure: the same inputs give the same ratio to the bit.
 */
object ColorMath {

    /**
     * Anchored and exactly six digits, so three-digit shorthand and eight-digit alpha forms are
     * rejected.
     */
    private val HEX = Regex("^#?([0-9a-fA-F]{6})$")

    /**
     * Parses `#RRGGBB` (a leading `#` is optional). Returns the RGB as an int,
     * or null for anything that is not a six-digit hex colour.
     */
    fun parse(hex: String): Int? =
        HEX.matchEntire(hex.trim())?.groupValues?.get(1)?.toInt(16)

    fun isValidHex(hex: String): Boolean = parse(hex) != null

    /** Formats an RGB int as `#RRGGBB`, uppercase, so one colour has one spelling. */
    fun toHex(rgb: Int): String {
        // The mask drops any high bits, and padding keeps leading zeros, so 0x00FF00 becomes
        // #00FF00 rather than #FF00.
        val hex = (rgb and 0xFFFFFF).toString(16).uppercase().padStart(6, '0')
        return "#$hex"
    }

    /** sRGB → linear light, per the WCAG definition. */
    private fun channel(c: Int): Double {
        val s = c / 255.0
        return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
    }

    /** WCAG relative luminance, 0 (black) … 1 (white). */
    fun luminance(rgb: Int): Double {
        val r = channel((rgb shr 16) and 0xFF)
        val g = channel((rgb shr 8) and 0xFF)
        val b = channel(rgb and 0xFF)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** WCAG contrast ratio, 1.0 (identical) … 21.0 (black on white). Symmetric. */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // The 0.05 offsets keep the ratio finite for black: black on white gives 1.05 / 0.05 = 21.
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    /**
     * As [contrast], from `#RRGGBB` strings. An unparseable [a] reads as black,
     * an unparseable [b] as white.
     */
    fun contrast(a: String, b: String): Double =
        contrast(parse(a) ?: BLACK, parse(b) ?: WHITE)

    const val BLACK = 0x000000
    const val WHITE = 0xFFFFFF

    /** Scales each channel by [f], keeping the hue. */
    private fun scale(rgb: Int, f: Double): Int {
        fun ch(shift: Int): Int = (((rgb shr shift) and 0xFF) * f).toInt().coerceIn(0, 255)
        return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    private fun mixWithWhite(rgb: Int, t: Double): Int {
        fun ch(shift: Int): Int {
            val v = (rgb shr shift) and 0xFF
            return (v + (255 - v) * t).toInt().coerceIn(0, 255)
        }
        return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /**
     * Nudges [color] along a fixed direction until it reaches [minRatio] against
     * [on]. The same background and threshold always give the same colour.
     *
     * When [on] is light the colour is darkened, toward black; when it is dark it
     * is lightened, toward white. A colour that never reaches the ratio falls
     * back to pure black or white. Colours that are already readable are never
     * touched.
     */
    fun ensureContrast(color: Int, on: Int, minRatio: Double): Int {
        if (contrast(color, on) >= minRatio) return color
        // A background at exactly 0.5 counts as dark, so the colour is lightened.
        val darken = luminance(on) > 0.5
        var step = 1
        while (step <= 60) {
            // Each step moves four percent. From step 25 on, f is at most 0 and the white mix at
            // least 1, so every candidate clamps to pure black or white.
            val f = 1.0 - step * 0.04
            val candidate = if (darken) scale(color, f) else mixWithWhite(color, step * 0.04)
            if (contrast(candidate, on) >= minRatio) return candidate
            step += 1
        }
        // Returned even if it still falls short, as for any minRatio above 21.
        return if (darken) BLACK else WHITE
    }
}
