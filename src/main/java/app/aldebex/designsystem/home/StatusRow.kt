/*
 * Renders a home status row: a more-button or a caption at the start, an optional overflow chip,
 * and a pill, battery icon and battery label at the end. The battery text is built once and reused
 * for the visible label and the spoken summary. The end cluster merges its children so screen
 * readers announce one description instead of each part.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.StatusPill
import app.aldebex.designsystem.components.StatusTone
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits

// The status row of the senior home layout: battery, connection, overflow chip and
// more-button. Members used here but declared elsewhere in the file:
// private fun MoreCardsChip(hidden: Int, compact: Boolean, onClick: () -> Unit)
// private fun MoreButton(label: String, onClick: () -> Unit)

// -------------------------------------------------------------- status
@Composable
internal fun StatusRow(
    state: SeniorHomeState,
    callbacks: SeniorHomeCallbacks = SeniorHomeCallbacks(),
    hiddenCards: Int = 0,
) {
    val colors = AldebexTheme.colors
    // Stays null when the percent is unknown, which hides the battery icon and label and drops the
    // battery clause from the spoken text.
    val battery = state.batteryPercent?.let {
        "${PersianDigits.toPersian(it)}٪"
    }
    val spoken = buildString {
        if (battery != null) {
            append("شارژ $battery")
            if (state.charging) append("، در حال شارژ")
        }
        append(if (state.online) "، اینترنت وصل است" else "، اینترنت نیست")
    }.trimStart('،', ' ')

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state.moreButton) MoreButton(state.moreLabel, callbacks.onMore)
        else Text("فانوس", color = colors.textSecondary, style = AldebexTheme.type.caption)
        // Zero or negative counts show no chip; a tap reports the notice key instead of expanding
        // cards.
        if (hiddenCards > 0) {
            MoreCardsChip(hiddenCards, true) { callbacks.onNotice("home.overflow") }
        }
        Row(
            modifier = Modifier.semantics(mergeDescendants = true) {
                contentDescription = spoken
            },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!state.online) StatusPill("بدون اینترنت", tone = StatusTone.WARN)
            if (battery != null) {
                Icon(
                    imageVector = AldebexIcons.battery,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (state.batteryPercent!! <= 15) colors.danger else colors.textSecondary,
                )
                Text(battery, color = colors.textSecondary, style = AldebexTheme.type.caption)
            }
        }
    }
}
