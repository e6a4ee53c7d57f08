/*
 * Defines the set of named UI colors and four ways to build it from the AldebexColors palette:
 * warm, high-contrast, family light and family dark. Screens read roles such as accent or danger
 * from a scheme, and tile() chooses tile colors based on the scheme's isHighContrast flag. In high
 * contrast, every tile gets the same transparent fill with the accent color; otherwise the choice
 * is passed to tileColorsWarm.
 */
package app.aldebex.designsystem.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.aldebex.model.TileId

/** Semantic color set. */
data class AldebexColorScheme(
  val isHighContrast: Boolean,
  val background: Color,
  val surface: Color,
  val surfaceVariant: Color,
  val border: Color,
  val borderWidth: Dp,
  val text: Color,
  val textSecondary: Color,
  val accent: Color,
  val onAccent: Color,
  val danger: Color,
  val onDanger: Color,
  val success: Color,
  val onSuccess: Color,
  val attention: Color,
  val onAttention: Color,
  val info: Color,
  val onInfo: Color,
) {
  /** Tile color resolver honoring contrast mode. */
  fun tile(tile: TileId): TileColors =
    if (isHighContrast) TileColors(Color.Transparent, accent, null) else tileColorsWarm(tile)

  /**
   * Each factory returns a new immutable scheme, so a caller can vary it with copy() without
   * affecting other schemes.
   */
  companion object {
    // The accent argument sets only accent, while info stays firoozeh700, so warm(zaferan500)
    // yields a saffron accent next to turquoise info.
    fun warm(accent: Color = AldebexColors.firoozeh700): AldebexColorScheme = AldebexColorScheme(
      isHighContrast = false,
      background = AldebexColors.paper,
      surface = AldebexColors.card,
      surfaceVariant = AldebexColors.sand,
      border = AldebexColors.line,
      borderWidth = 1.5.dp,
      text = AldebexColors.ink,
      textSecondary = AldebexColors.ink2,
      accent = accent,
      onAccent = Color.White,
      danger = AldebexColors.anar700,
      onDanger = Color.White,
      success = AldebexColors.pesteh700,
      onSuccess = Color.White,
      attention = AldebexColors.zaferan500,
      onAttention = AldebexColors.surmeh900,
      info = AldebexColors.firoozeh700,
      onInfo = Color.White,
    )

    // Setting isHighContrast to true makes tile() drop per-tile colors. A custom accent changes
    // accent alone, while attention and info remain contrastYellow.
    fun contrast(accent: Color = AldebexColors.contrastYellow): AldebexColorScheme = AldebexColorScheme(
      isHighContrast = true,
      background = AldebexColors.contrastBlack,
      surface = AldebexColors.contrastTile,
      surfaceVariant = AldebexColors.contrastTile,
      border = Color.White,
      borderWidth = 3.dp,
      text = Color.White,
      textSecondary = AldebexColors.contrastText2,
      accent = accent,
      onAccent = Color.Black,
      danger = AldebexColors.contrastDanger,
      onDanger = Color.White,
      success = Color(0xFF7CD67A),
      onSuccess = Color.Black,
      attention = AldebexColors.contrastYellow,
      onAttention = Color.Black,
      info = AldebexColors.contrastYellow,
      onInfo = Color.Black,
    )

    /** Warm scheme with a card surface and 1dp borders. */
    fun familyLight(): AldebexColorScheme = warm().copy(surface = AldebexColors.card, borderWidth = 1.dp)
    // Built in full rather than copied from warm(). isHighContrast stays false, so tile() still
    // uses tileColorsWarm on this dark background.
    fun familyDark(): AldebexColorScheme = AldebexColorScheme(
      isHighContrast = false,
      background = AldebexColors.surmeh900,
      surface = AldebexColors.surmeh800,
      surfaceVariant = AldebexColors.surmeh700,
      border = Color(0xFF28506B),
      borderWidth = 1.dp,
      text = Color(0xFFF2F6F8),
      textSecondary = Color(0xFFC9D8E2),
      accent = AldebexColors.firoozeh300,
      onAccent = AldebexColors.surmeh900,
      danger = Color(0xFFFF8A80),
      onDanger = AldebexColors.surmeh900,
      success = Color(0xFF9BD597),
      onSuccess = AldebexColors.surmeh900,
      attention = AldebexColors.zaferan500,
      onAttention = AldebexColors.surmeh900,
      info = AldebexColors.firoozeh300,
      onInfo = AldebexColors.surmeh900,
    )
  }
}
