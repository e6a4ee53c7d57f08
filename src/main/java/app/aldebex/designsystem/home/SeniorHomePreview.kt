package app.aldebex.designsystem.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Blueprint

/**
 * Framed preview of the senior home screen, laid out at `width` dp and scaled to fit the
 * available space.
 */
@Composable
fun SeniorHomePreview(
    blueprint: Blueprint,
    state: SeniorHomeState,
    modifier: Modifier = Modifier,
    width: Dp = 360.dp,
    height: Dp = 720.dp,
    showModeBadges: Boolean = true,
    framed: Boolean = true,
    interactive: Boolean = false,
) {
    // Clipping keeps a stage larger than the frame from drawing outside it.
    BoxWithConstraints(
        modifier = modifier
            .size(width, height)
            .clip(RectangleShape),
        contentAlignment = Alignment.TopStart,
    ) {
        // The stage is laid out at `width` dp and scaled down (or up) to the space it gets;
        // its height is whatever the available height amounts to at that scale.
        val scale = maxWidth / width
        // With width 360 dp and 180 × 360 dp available, scale is 0.5 and the stage is 720 dp tall.
        val screenHeight = maxHeight / scale
        // Captured outside the provider below, which replaces LocalDensity for everything inside
        // it.
        val outerDensity = LocalDensity.current
        // requiredSize ignores the incoming constraints, so the layout runs at full stage size and
        // only the drawn output is scaled.
        Box(
            Modifier
                .requiredSize(width, screenHeight)
                .graphicsLayer {
                    // One factor on both axes keeps the stage's proportions.
                    scaleX = scale
                    scaleY = scale
                },
        ) {
            // Keep the outer density but ignore the system font scale inside the stage.
            CompositionLocalProvider(
                LocalDensity provides Density(outerDensity.density, 1f),
            ) {
                AldebexTheme(blueprint) {
                    // Read inside the theme so the frame colour comes from this blueprint.
                    val screen = AldebexTheme.tokens.colors.background
                    SeniorHomeLayout(
                        blueprint,
                        state,
                        SeniorHomeCallbacks(),
                        if (framed)
                            Modifier
                                .background(screen)
                                .padding(horizontal = 6.dp, vertical = 12.dp)
                        else Modifier,
                        interactive = interactive,
                        showModeBadges = showModeBadges,
                    )
                }
            }
        }
    }
}
