package app.aldebex.designsystem.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Rounded, heavy type scale. Each default style is built from a font size, weight and
 * line height.
 */
data class AldebexTypeScale(
    val display: TextStyle = style(64.sp, FontWeight.Black, 76.sp),
    val headline: TextStyle = style(32.sp, FontWeight.ExtraBold, 48.sp),
    val title: TextStyle = style(24.sp, FontWeight.ExtraBold, 36.sp),
    val body: TextStyle = style(20.sp, FontWeight.Medium, 34.sp),
    val caption: TextStyle = style(18.sp, FontWeight.Medium, 30.sp),
)
