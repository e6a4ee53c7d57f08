/*
 * Colours for drawing a lantern; lit defaults to false, and glass and companion may be null.
 */
package app.aldebex.designsystem.components

import androidx.compose.ui.graphics.Color

internal class LanternPaint(
    val frame: Color,
    val flame: Color,
    val lit   : Boolean = false,
    val glass: Color? = null,
    val companion: Color? = null,
)
