/*
 * Draws the body of one SOS history card as a single row with three parts. On the left is a badge
 * tinted by status. In the middle is a column with the raise time, the members who acknowledged,
 * and an optional outcome line. On the right is a status pill. `now` goes to Formats.dayAndClock
 * together with raisedAt.
 */
package app.aldebex.family.sos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.asString
import app.aldebex.family.timeline.EventPresenter
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.IconBadge
import app.aldebex.family.ui.TonePill
import app.aldebex.model.SosEvent
import app.aldebex.model.SosStatus

@Composable
internal fun ColumnScope.SosEventCardContent(event: SosEvent, now: Long) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Resolved events get a neutral badge, while active and acknowledged events both show the
        // danger tone.
        IconBadge(
            AldebexIcons.sos,
            if (event.status == SosStatus.RESOLVED) Tone.NEUTRAL else Tone.DANGER,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, which keeps the pill at the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(Formats.dayAndClock(event.raisedAt, now), style = MaterialTheme.typography.titleSmall)
            // With no acks this gives an empty string, and that picks the no-ack text below.
            val acks = event.acks.joinToString("، ") { SosMessages.formatSafeName(it.memberName) }
            Text(
                if (acks.isBlank()) stringResource(R.string.sos_history_no_ack)
                else stringResource(R.string.sos_history_acks, acks),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The outcome line shows only when outcome is non-null, and a null resolvedBy passes a
            // null name.
            event.outcome?.let {
                Text(
                    EventPresenter.outcomeText(it, event.resolvedBy?.name).asString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The pill's text and tone follow the status: active uses danger, acknowledged uses wait,
        // and resolved uses ok.
        when (event.status) {
            SosStatus.ACTIVE -> TonePill(stringResource(R.string.sos_status_active), Tone.DANGER)
            SosStatus.ACKNOWLEDGED -> TonePill(stringResource(R.string.sos_status_acked), Tone.WAIT)
            SosStatus.RESOLVED -> TonePill(stringResource(R.string.sos_status_resolved), Tone.OK)
        }
    }
}
