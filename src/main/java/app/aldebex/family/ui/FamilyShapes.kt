package app.aldebex.family.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Форм-токены семейной поверхности. */
object FamilyShapes {
    /**
     * Radii shrink from card to inner to small for nested surfaces.
     */
    val card = RoundedCornerShape(24.dp)
    val inner = RoundedCornerShape(18.dp)
    val small = RoundedCornerShape(14.dp)
    val pill = CircleShape
}
