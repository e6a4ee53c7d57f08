package app.aldebex.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Tile colours: fill, content and an optional outline.
 */
data class TileColors(val container: Color, val content: Color, val border: Color? = null)
