package app.aldebex.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Aldebex palette. Screens should read semantic colors from [AldebexColorScheme] rather than these
 * raw values (exception: brand gradient stops, exposed as [markGradient]).
 */
object AldebexColors {
  // --- Surmeh dark blue neutrals ---
  val surmeh900: Color = Color(0xFF0B2233)
  val surmeh800: Color = Color(0xFF12324A)
  val surmeh700: Color = Color(0xFF1B4562)

  // --- Firoozeh turquoise brand ---
  val firoozeh800: Color = Color(0xFF075656)
  val firoozeh700: Color = Color(0xFF0A6B6B)
  val firoozeh600: Color = Color(0xFF0E8583)
  val firoozeh500: Color = Color(0xFF17A39E)
  val firoozeh300: Color = Color(0xFF7ACFC9)
  val firoozeh100: Color = Color(0xFFD5F0ED)
  val firoozeh50: Color = Color(0xFFEDF8F7)

  // --- Zaferan saffron accent ---
  val zaferan700: Color = Color(0xFF8A5508)
  val zaferan600: Color = Color(0xFFD4871A)
  val zaferan500: Color = Color(0xFFF0A63A)
  val zaferan300: Color = Color(0xFFF8CD86)
  val zaferan100: Color = Color(0xFFFDF1DB)

  // --- Anar crimson danger / Pesteh green success ---
  val anar700: Color = Color(0xFFA3261F)
  val anar600: Color = Color(0xFFC5352B)
  val anar100: Color = Color(0xFFFBE5E2)
  val pesteh800: Color = Color(0xFF2F5E2B)
  val pesteh700: Color = Color(0xFF3F7A3A)
  val pesteh100: Color = Color(0xFFE6F3E3)

  // --- paper / ink ---
  val paper: Color = Color(0xFFFBF8F3)
  val sand: Color = Color(0xFFF3EDE3)
  val line: Color = Color(0xFFE5DCCD)
  val card: Color = Color(0xFFFFFFFF)
  /**
   * Same value as surmeh900 but a separate constant, so changing one does not change the other.
   */
  val ink: Color = Color(0xFF0B2233)
  val ink2: Color = Color(0xFF44596B)
  val ink3: Color = Color(0xFF5C6F7E)

  // --- High-contrast mode ---
  val contrastYellow: Color = Color(0xFFFFD23F)
  val contrastBlack: Color = Color(0xFF000000)
  val contrastTile: Color = Color(0xFF101010)
  val contrastText2: Color = Color(0xFFE8E8E8)
  val contrastDanger: Color = Color(0xFFE0201B)

  /** Brand gradient stops: light → brand → dark. */
  val markGradient: List<Color> = listOf(firoozeh500, firoozeh700, firoozeh800)

  /** Parse a "#RRGGBB" string into a [Color], returning [fallback] when it is malformed. */
  fun fromHex(hex: String, fallback: Color = firoozeh700): Color {
    // Surrounding whitespace and one leading '#' are dropped, so " #0A6B6B" and "0A6B6B" parse the
    // same.
    val clean = hex.trim().removePrefix("#")
    // Only six hex digits are accepted. Three-digit shorthand and eight-digit forms with alpha
    // return fallback.
    if (clean.length != 6) return fallback
    // Non-hex characters make the parse fail and return fallback.
    val rgb = clean.toLongOrNull(16) ?: return fallback
    // The OR forces full opacity, so "0A6B6B" becomes 0xFF0A6B6B, equal to firoozeh700.
    return Color(0xFF000000 or rgb)
  }
}
