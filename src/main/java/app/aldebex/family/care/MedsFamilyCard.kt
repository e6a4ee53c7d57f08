/*
 * Renders one medication plan as a row inside a parent column, with a 48dp circular leading image,
 * a text column that takes the spare width, and a trailing delete button in edit modes. Plan
 * fields drive the text and tags, while two shared states link the card to its screen. The card
 * reads `baseState` to decide the pending-proposal tag, and writes the plan id into
 * `deletingState` when delete is tapped, leaving confirmation to whoever observes that state.
 */
package app.aldebex.family.care

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.family.R
import app.aldebex.family.media.MediaImage
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.TonePill
import app.aldebex.model.EditMode
import app.aldebex.model.MedicationPlan
import java.time.ZoneId

/** One medication: photo or pill icon, dose and instructions, schedule and status tags. */
@Composable
internal fun ColumnScope.MedsFamilyCard(
    plan: MedicationPlan,
    mode: EditMode,
    deletingState: MutableState<String>,
    every: String,
    now: Long,
    zone: ZoneId,
    zoneLabel: String,
    baseState: State<CareBase>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With a photo id the photo is cropped to a circle; otherwise a colored circle with a pill
        // icon takes the same 48dp slot.
        if (plan.photoMediaId != null) {
            MediaImage(
                mediaId = plan.photoMediaId!!,
                modifier = Modifier.size(48.dp).clip(CircleShape),
                contentDescription = plan.name,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(AldebexColors.fromHex(plan.color ?: "#F0A63A", AldebexColors.zaferan500))
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the plan name in the text beside it
                // already identifies the row.
                Icon(AldebexIcons.pill, contentDescription = null, tint = AldebexColors.surmeh900)
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets this column fill the width between the image and the delete button, so the
        // button stays at the far edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(plan.name, style = MaterialTheme.typography.titleSmall)
            // Missing parts are dropped before joining, so dose "5 mg" with instructions "with
            // food" gives "5 mg · with food", and dose alone gives "5 mg".
            Text(
                listOfNotNull(plan.dose, plan.instructions).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(scheduleText(plan.schedule, every, now, zone, zoneLabel), style = MaterialTheme.typography.bodySmall)
            Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Status tags: important, paused, and awaiting a pending proposal.
                if (plan.important) TonePill(stringResource(R.string.meds_important), Tone.WAIT)
                // The tags are independent, so a paused important plan shows both pills.
                if (!plan.enabled) TonePill(stringResource(R.string.meds_paused), Tone.NEUTRAL)
                // Reading `baseState.value` here makes the card recompose when the set of pending
                // ids changes.
                if (plan.id in baseState.value.pendingIds) {
                    TonePill(stringResource(R.string.proposal_pending), Tone.WAIT)
                }
            }
        }
        // Every edit mode except OFF shows the delete button.
        if (mode != EditMode.OFF) {
            // Marks this plan as the one awaiting delete confirmation.
            val deleteAction = remember(deletingState, plan) {
                {
                    // The shared state holds a single id, so tapping a second card replaces the
                    // first card's pending delete.
                    deletingState.value = plan.id
                }
            }
            IconButton(onClick = deleteAction) {
                Icon(
                    AldebexIcons.close,
                    contentDescription = stringResource(R.string.meds_delete),
                )
            }
        }
    }
}
