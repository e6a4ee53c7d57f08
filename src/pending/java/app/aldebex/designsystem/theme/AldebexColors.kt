package app.aldebex.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Aldebex palette. Screens should read semantic colors from [AldebexColorScheme] rather than these
 * raw values (exception: brand gradient stops, exposed as [MarkGradient]).
 */
object AldebexColors {
  // --- Surmeh dark blue neutrals ---
  val Surmeh900: Color = Color(0xFF0B2233)
  val Surmeh800: Color = Color(0xFF12324A)
  val Surmeh700: Color = Color(0xFF1B4562)

  // --- Firoozeh turquoise brand ---
  val Firoozeh800: Color = Color(0xFF075656)
  val Firoozeh700: Color = Color(0xFF0A6B6B)
  val Firoozeh600: Color = Color(0xFF0E8583)
  val Firoozeh500: Color = Color(0xFF17A39E)
  val Firoozeh300: Color = Color(0xFF7ACFC9)
  val Firoozeh100: Color = Color(0xFFD5F0ED)
  val Firoozeh50: Color = Color(0xFFEDF8F7)

  // --- Zaferan saffron accent ---
  val Zaferan700: Color = Color(0xFF8A5508)
  val Zaferan600: Color = Color(0xFFD4871A)
  val Zaferan500: Color = Color(0xFFF0A63A)
  val Zaferan300: Color = Color(0xFFF8CD86)
  val Zaferan100: Color = Color(0xFFFDF1DB)

  // --- Anar crimson danger / Pesteh green success ---
  val Anar700: Color = Color(0xFFA3261F)
  val Anar600: Color = Color(0xFFC5352B)
  val Anar100: Color = Color(0xFFFBE5E2)
  val Pesteh800: Color = Color(0xFF2F5E2B)
  val Pesteh700: Color = Color(0xFF3F7A3A)
  val Pesteh100: Color = Color(0xFFE6F3E3)

  // --- Paper / Ink ---
  val Paper: Color = Color(0xFFFBF8F3)
  val Sand: Color = Color(0xFFF3EDE3)
  val Line: Color = Color(0xFFE5DCCD)
  val Card: Color = Color(0xFFFFFFFF)
  /**
   * Same value as Surmeh900 but a separate constant, so changing one does not change the other.
   */
  val Ink: Color = Color(0xFF0B2233)
  val Ink2: Color = Color(0xFF44596B)
  val Ink3: Color = Color(0xFF5C6F7E)

  // --- High-contrast mode ---
  val ContrastYellow: Color = Color(0xFFFFD23F)
  val ContrastBlack: Color = Color(0xFF000000)
  val ContrastTile: Color = Color(0xFF101010)
  val ContrastText2: Color = Color(0xFFE8E8E8)
  val ContrastDanger: Color = Color(0xFFE0201B)

  /** Brand gradient stops: light → brand → dark. */
  val MarkGradient: List<Color> = listOf(Firoozeh500, Firoozeh700, Firoozeh800)

  /** Parse a "#RRGGBB" string into a [Color], returning [fallback] when it is malformed. */
  fun fromHex(hex: String, fallback: Color = Firoozeh700): Color {
    // Surrounding whitespace and one leading '#' are dropped, so " #0A6B6B" and "0A6B6B" parse the
    // same.
    val clean = hex.trim().removePrefix("#")
    // Only six hex digits are accepted. Three-digit shorthand and eight-digit forms with alpha
    // return fallback.
    if (clean.length != 6) return fallback
    // Non-hex characters make the parse fail and return fallback.
    val rgb = clean.toLongOrNull(16) ?: return fallback
    // The OR forces full opacity, so "0A6B6B" becomes 0xFF0A6B6B, equal to Firoozeh700.
    return Color(0xFF000000 or rgb)
  }
}
