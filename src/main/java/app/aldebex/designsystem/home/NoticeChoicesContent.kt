/*
 * Arranges a notice's choices as rows of equal-width tappable cells. The column count comes from
 * noticeChoiceColumns, fed with the enclosing box's maximum width, the token gap and the cell's
 * horizontal padding, all converted to pixels, plus the caller's widestLabelPx. Each cell reports
 * the notice id and the choice id through callbacks.onNoticeChoice.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.theme.AldebexColorScheme
import app.aldebex.designsystem.theme.AldebexTokens

// Lays out the notice choices in a grid of equal-width cells, one choice per cell.
@Composable
internal fun BoxWithConstraintsScope.NoticeChoicesContent(
    notice: HomeNotice,
    density: Density,
    widestLabelPx: Int,
    t: AldebexTokens,
    c: AldebexColorScheme,
    callbacks: SeniorHomeCallbacks,
) {
    // The number of columns follows the available width and the widest label.
    val availablePx = constraints.maxWidth
    // Rounded to whole pixels so that it can be weighed against constraints.maxWidth, which is
    // already in pixels.
    val gapPx = with(density) { t.targetGap.roundToPx() }
    // Doubled because the horizontal padding below applies on both the left and the right of each
    // cell.
    val cellPad = with(density) { (2 * NOTICE_CHOICE_PAD).roundToPx() }
    // chunked rejects a size below 1, so this result must be at least 1, even for an empty choice
    // list.
    val columns = noticeChoiceColumns(
        notice.choices.size,
        availablePx,
        gapPx,
        cellPad,
        widestLabelPx,
    )
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(t.targetGap),
    ) {
        // The last row may be short, so 5 choices in 2 columns give rows of 2, 2 and 1; no choices
        // give no rows.
        notice.choices.chunked(columns).forEach { rowChoices ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(t.targetGap),
                verticalAlignment = Alignment.Top,
            ) {
                rowChoices.forEach { choice ->
                    val shape = RoundedCornerShape(16.dp)
                    // Each cell and each filler takes weight 1, so every cell is (width − (columns
                    // − 1) × gap) / columns wide. Clip comes before background so the fill takes
                    // the rounded shape. Padding comes after the click modifier, so the padded
                    // area still responds to taps.
                    Column(
                        Modifier
                            .weight(1f)
                            .heightIn(min = t.minTarget)
                            .clip(shape)
                            .background(c.surface)
                            .border(c.borderWidth, c.border, shape)
                            .aldebexClickable(choice.label) {
                                // Both ids are passed because one callback serves every notice and
                                // every choice.
                                callbacks.onNoticeChoice(
                                    notice.id,
                                    choice.id,
                                )
                            }
                            .semantics(mergeDescendants = true) { contentDescription = choice.label }
                            .padding(horizontal = NOTICE_CHOICE_PAD, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        choice.icon?.let {
                            // No content description here: the merged cell semantics already
                            // announce the label.
                            Icon(
                                it,
                                null,
                                Modifier.size(34.dp),
                                tint = c.accent,
                            )
                        }
                        // Labels get three lines only when there is a single column; in a
                        // multi-column grid each label is held to one line.
                        Text(
                            choice.label,
                            color = c.text,
                            textAlign = TextAlign.Center,
                            maxLines = if (columns == 1) 3 else 1,
                            style = t.type.body,
                        )
                    }
                }
                // Fill out the last row so that its cells keep the same width.
                repeat(columns - rowChoices.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
