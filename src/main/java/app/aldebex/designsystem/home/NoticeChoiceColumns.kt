/*
 * Picks a grid column count from pixel widths and renders a pill-shaped button that shows a grid
 * icon beside a label. The column function is pure: it tries every choice on one row, then two,
 * then one, and takes the first option whose cells fit the widest label. The button's modifier
 * order sets the clipped, bordered, clickable shape before the inner padding.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme

/**
 * グリッドの列数を、幅に収まる最大から選ぶ (count 列、次に 2 列の順に試し、
 * セルの可用幅が最長ラベルを収められなければ 1 に落とす)。純関数。
 *
 * @param count グリッドのセル数(利用可能な選択肢の数)
 * @param availablePx グリッド全体の可用幅(px)
 * @param gapPx セル間の gap(px)
 * @param cellPaddingPx セル内の水平 padding(px)
 * @param widestLabelPx 最長ラベルが必要とする最小幅(px)
 */
fun noticeChoiceColumns(
    count: Int,
    availablePx: Int,
    gapPx: Int,
    cellPaddingPx: Int,
    widestLabelPx: Int,
): Int {
    // A count of zero, one or less returns 1 here, before any width checks.
    if (count <= 1) return 1
    // When count is 2, distinct() drops the duplicate 2 so the same option is not tried twice. If
    // no option fits, the result is 1 anyway.
    return listOf(count, 2, 1)
        .filter { it <= count }
        .distinct()
        .firstOrNull { columns ->
            val cell = (availablePx - (columns - 1) * gapPx) / columns
            // With 24 px padding and an 80 px label, 94-24 = 70 fails, so the check moves on to 2
            // columns: 146-24 = 122, which fits.
            cell - cellPaddingPx >= widestLabelPx
        } ?: 1
}

/** グリッドアイコンとラベルを横並びにした、丸い縁取り付きのボタン。 */
@Composable
internal fun MoreButton(label: String, onClick: () -> Unit) {
    val tokens = AldebexTheme.tokens
    // clip comes before background and border, so both follow the circle shape.
    val clickable =
        Modifier
            .heightIn(min = tokens.minTarget)
            .clip(CircleShape)
            .background(tokens.colors.surface)
            .border(width = tokens.colors.borderWidth, color = tokens.colors.border, shape = CircleShape)
            .aldebexClickable(label, onClick = onClick)
    // The descendants are merged, so the icon and text are read as one node described by the
    // label.
    val semanticsMod =
        Modifier.semantics(mergeDescendants = true) { contentDescription = label }
    // padding comes after the clickable chain, so the padded area stays inside the click target.
    Row(
        modifier = clickable.then(semanticsMod).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description keeps the icon from repeating the label in the merged semantics.
        Icon(
            imageVector = AldebexIcons.grid,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = tokens.colors.text,
        )
        Spacer(Modifier.width(8.dp))
        Text(text = label, color = tokens.colors.text, style = tokens.type.body)
    }
}
