/*
 * Draws one senior as a card with an avatar, name, relation label, status pill, grants list and a
 * single action button. The button passes seniorId to onLeave whether or not the link has ended.
 * Only its label changes: clear for an ended link, leave otherwise. SeniorsRepository.isEnded is
 * evaluated once per composition, and the same value decides both the pill and that label.
 */
package app.aldebex.family.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldebex.family.R
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.family.settings.GrantsList
import app.aldebex.family.timeline.Tone
import app.aldebex.model.LinkStatus
import app.aldebex.model.SeniorSummary

/** One senior of the circles list: who, how related, the grants given; [onLeave] gets the id. */
@Composable
fun SeniorRow(s: SeniorSummary, dark: Boolean, onLeave: (String) -> Unit) {
    // If addressAs is blank, for example "" or "  ", displayName is used, and the avatar and title
    // share the result.
    val name = s.addressAs.ifBlank { s.displayName }
    val ended = SeniorsRepository.isEnded(s.link)
    FamilyCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SeniorAvatar(name, accent = seniorAccent(s, dark))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left over, which pushes the pill to
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleMedium)
                Text(s.link.relationLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            when {
                // Ended is checked first, so an ended link never shows as pending or active. Among
                // ended links, REVOKED gets the revoked label and any other status gets the
                // rejected one.
                ended -> TonePill(stringResource(if (s.link.status == LinkStatus.REVOKED) R.string.circles_revoked else R.string.circles_rejected), Tone.NEUTRAL)
                // A pending link gets the WAIT tone, and any other status that is not ended falls
                // through to active.
                s.link.status == LinkStatus.PENDING -> TonePill(stringResource(R.string.link_status_pending), Tone.WAIT)
                else -> TonePill(stringResource(R.string.link_status_active), Tone.OK)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.circles_grants), style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(6.dp))
        GrantsList(s, dark)
        TextButton(onClick = { onLeave(s.seniorId) }) {
            Text(stringResource(if (ended) R.string.circles_clear else R.string.circles_leave))
        }
    }
}
