/*
 * Draws a preview of the senior home screen for a given blueprint and state. The preview is kept
 * at a fixed width-to-height ratio and can be wrapped in a dark rounded device bezel. The outer
 * modifier chain applies the aspect ratio, then the optional frame, then an accessibility
 * description. Inside, a cream column gives SeniorHome whatever height is left over, with the mode
 * badges stacked at the bottom.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.StatusPill
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.engine.blueprint.Labels
import app.aldebex.model.Blueprint
import app.aldebex.model.CaptionMode
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.TouchMode

/**
 * Preview of the senior's home, optionally rendered in a device frame,
 * reflecting the blueprint as it stands.
 *
 * @param showModeBadges show the active-mode badges.
 * @param framed draw the device-frame shell (bezel + screen). Turn off
 * to render the content alone.
 */
@Composable
fun SeniorHomePreview(
    blueprint: Blueprint,
    state: SeniorHomeState,
    modifier: Modifier = Modifier,
    width: Dp = 360.dp,
    height: Dp = 760.dp,
    showModeBadges: Boolean = true,
    framed: Boolean = true,
) {
    // The screen radius of 27 dp equals the frame radius of 36 dp minus the 9 dp bezel, so the
    // inner corners stay concentric with the outer ones.
    val bezel = 9.dp
    val frameShape = RoundedCornerShape(36.dp)
    val screenShape = RoundedCornerShape(27.dp)
    // Here width and height set only the ratio, not the size. The defaults give 360/760, about
    // 0.47, and the actual size comes from the incoming constraints.
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(width / height)
            .let {
                // Device shell: a dark bezel around the rounded screen.
                if (framed) {
                    // The order matters. The chain clips to the frame, paints it dark, insets by
                    // the bezel, then clips again to the screen shape, so the content is clipped
                    // to the inner rounded rectangle.
                    it
                        .clip(frameShape)
                        .background(AldebexColors.surmeh900)
                        .padding(bezel)
                        .clip(screenShape)
                } else {
                    // Without a frame there is no clipping or padding, and the content fills the
                    // whole aspect-ratio box.
                    it
                }
            }
            // Semantic summary of the live preview.
            .semantics {
                // The description is a fixed prefix followed by the blueprint's addressAs value.
                contentDescription = "پیش‌نمایش صفحهٔ خانهٔ " + blueprint.addressAs
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.fillMaxSize().background(AldebexColors.cream),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f) gives SeniorHome all the column height not used by the badges, and
            // bottomInset adds 12 dp of space at its bottom.
            SeniorHome(
                blueprint = blueprint,
                state = state,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                bottomInset = 12.dp,
            )
            // When this is false, SeniorHome takes the full height of the column.
            if (showModeBadges) {
                ModeBadges(blueprint)
            }
        }
    }
}
