/*
 * Closed set of logo styles; because the interface is sealed, a when over it must handle all five.
 */
package app.aldebex.designsystem.components

import androidx.compose.ui.graphics.Color
import app.aldebex.designsystem.theme.AldebexColors

sealed interface LogoStyle {
    /**
     * Flat and Glyph both default light to AldebexColors.zaferan500 unless a colour is given.
     */
    data class Flat(
        val background: Color,
        val foreground: Color,
        val light: Color = AldebexColors.zaferan500,
    ) : LogoStyle

    data class Glyph(
        val color: Color,
        val light: Color = AldebexColors.zaferan500,
    ) : LogoStyle

    /** [onDark] selects the variant for dark grounds; [hamrah] the Hamrah variant. */
    data class Lantern(
        val onDark: Boolean = false,
        val hamrah: Boolean = false,
    ) : LogoStyle

    /**
     * Mark and MarkHamrah take no parameters, so each is one shared instance.
     */
    data object Mark : LogoStyle

    data object MarkHamrah : LogoStyle
}
