package app.aldebex.family.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Форм-токены семейной поверхности. */
object FamilyShapes {
    /**
     * Radii shrink from Card to Inner to Small for nested surfaces.
     */
    val Card = RoundedCornerShape(24.dp)
    val Inner = RoundedCornerShape(18.dp)
    val Small = RoundedCornerShape(14.dp)
    val Pill = CircleShape
}
