package app.aldebex.family.care

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/**
 * The frame drawn around a phone preview of the given width.
 *
 * The border, insets and radii all derive from the width, scaled against [PHONE_WIDTH].
 */
internal data class PhoneFrame(val width: Dp) {
    // thinner border for small frames
    val border get() = if (width >= 160.dp) 5.dp else 3.dp

    /**
     * Width 200dp: border 5dp, scale (200 − 10) / 360 ≈ 0.53.
     */
    val scale get() = (width - border * 2) / PHONE_WIDTH

    val contentInsetX get() = HOME_PADDING_X * scale

    val contentInsetY get() = HOME_PADDING_Y * scale

    val screenRadius get() = contentInsetX * 2
    val outerRadius get() = screenRadius + border

    // How far the rounded screen corner leaves the content corner clear: the radius minus the distance
    // from the corner's centre to the content's corner.
    val clearance: Dp
        get() {
            val dx = screenRadius - contentInsetX
            val dy = screenRadius - contentInsetY
            // At scale 1: radius 32, dx 16, dy 20, distance √656 ≈ 25.6, clearance ≈ 6.4dp.
            return screenRadius - sqrt(dx.value * dx.value + dy.value * dy.value).dp
        }

    companion object {
        // reference phone width the home paddings are given for
        val PHONE_WIDTH = 360.dp
        val HOME_PADDING_X = 16.dp
        val HOME_PADDING_Y = 12.dp
    }
}
