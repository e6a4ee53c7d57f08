/*
 * Maps every TileId to a fixed TileColors pair plus null; the when has no else branch, so a new
 * TileId fails to compile until it gets an entry here.
 */
package app.aldebex.designsystem.theme

import androidx.compose.ui.graphics.Color
import app.aldebex.model.TileId

/**
 * The tile → color map.
 */
fun tileColorsWarm(tile: TileId): TileColors =
    when (tile) {
        TileId.CALL -> TileColors(Color(0xFFE6F3E3), Color(0xFF2F5E2B), null)
        TileId.MESSAGE -> TileColors(Color(0xFFEDF8F7), Color(0xFF0A6B6B), null)
        TileId.MEDS -> TileColors(Color(0xFFFDF1DB), Color(0xFF8A5508), null)
        TileId.TODAY -> TileColors(Color(0xFFE7EEF3), Color(0xFF1B4562), null)
        TileId.READ -> TileColors(Color(0xFFEFEAF7), Color(0xFF5A3F8C), null)
        TileId.MORE -> TileColors(Color(0xFFF3EDE3), Color(0xFF44596B), null)
        TileId.ALBUM -> TileColors(Color(0xFFD5F0ED), Color(0xFF075656), null)
        // FAMILY reuses TODAY's first color and differs only in the second.
        TileId.FAMILY -> TileColors(Color(0xFFE7EEF3), Color(0xFF12324A), null)
    }
