package app.aldebex.family.care

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The arrows that page between months, taken from the auto-mirrored rounded icon set.
 */
internal object MonthArrows {
    // Both arrows come from the same Material icon family, so the chevrons share weight, curvature and cap height.
    val previous: ImageVector = Icons.AutoMirrored.Rounded.KeyboardArrowLeft
    /**
     * Auto-mirrored icons flip in right-to-left layouts, so there "next" points left, matching the
     * paging direction.
     */
    val next: ImageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight
}
