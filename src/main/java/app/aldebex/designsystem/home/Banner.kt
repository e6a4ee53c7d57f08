package app.aldebex.designsystem.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.theme.AldebexTheme

/**
 * A banner: a leading icon plus a single line of text.
 *
 * The text is cut down word by word with [fitWords] until it fits the available width on one
 * line, then drawn with maxLines = 1 and no soft wrap.
 *
 * @param text banner line to render.
 * @param icon leading icon.
 * @param backgroundColor banner surface colour.
 * @param contentColor banner text and icon colour.
 * @param bordered whether to draw the theme border around the banner.
 * @param onClick optional tap handler; the banner is not clickable when this is null.
 */
@Composable
internal fun Banner(
    text: String,
    icon: ImageVector,
    backgroundColor: Color,
    contentColor: Color,
    bordered: Boolean = false,
    onClick: (() -> Unit)?,
) {
    // One shape for clip and border so their corners line up.
    val shape = RoundedCornerShape(18.dp)
    // The row's description is always the full text, so accessibility services read the whole
    // banner even when the visible line is cut short.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(backgroundColor)
                .let { if (bordered) it.border(AldebexTheme.tokens.colors.borderWidth, AldebexTheme.tokens.colors.border, shape) else it }
                .let { if (onClick != null) it.aldebexClickable(label = text, onClick = onClick) else it }
                .semantics(mergeDescendants = true) { contentDescription = text }
                .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No description of its own; the merged row already carries the text.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = contentColor,
        )
        Spacer(modifier = Modifier.width(10.dp))
        val bodyStyle = AldebexTheme.tokens.type.body
        val measurer = rememberTextMeasurer()
        // Weight 1 gives this box the width left after the icon and spacer. maxWidth is in pixels,
        // the same unit as the measured width.
        BoxWithConstraints(modifier = Modifier.weight(1f), propagateMinConstraints = false) {
            val availablePx = constraints.maxWidth
            // Keyed on text, style and width, so the word-by-word measuring reruns only when one
            // of them changes, not on every recomposition.
            val shown =
                remember(text, bodyStyle, availablePx) {
                    fitWords(text) { candidate ->
                        measurer.measure(candidate, bodyStyle, maxLines = 1, softWrap = false).size.width <= availablePx
                    }
                }
            // Same maxLines and softWrap settings as the measurement in fitWords, so the drawn
            // width matches what was checked. Clip only covers a line that is still too wide.
            Text(
                text = shown,
                color = contentColor,
                style = bodyStyle,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip,
            )
        }
    }
}
