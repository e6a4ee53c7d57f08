package app.aldebex.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Tile colour pair.
 */
data class TileColors(val container: Color, val content: Color)
