/*
 * Renders one care proposal as a card: a header row with a status-toned icon, a summary of its
 * changes, how long ago it was created and a status pill, then optional bullet lines, an optional
 * note and a footer chosen by status. The change texts are built once and shared by the summary
 * and the bullet list. CareRepository.closedByConsent drives both the pill and the cancelled
 * footer. The caller supplies the clock through now, and the cancel action is offered only while
 * the proposal is pending.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldebex.engine.blueprint.ChangeDescriber
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.IconBadge
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus

// Card for one proposal: its summary, timing, note and the status line.
@Composable
internal fun ProposalCard(
    p: Proposal,
    name: String,
    now: Long,
    onCancel: () -> Unit,
) {
    // Each change may describe to several lines, and flatMap flattens them into one list. For
    // example, two changes yielding 1 and 2 lines give changeLines 3 entries.
    val changeLines = p.changes.flatMap { ChangeDescriber.describe(it) }
    FamilyCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                Icons.Rounded.Tune,
                when (p.status) {
                    ProposalStatus.APPLIED -> Tone.OK
                    ProposalStatus.PENDING -> Tone.WAIT
                    else -> Tone.NEUTRAL
                },
            )
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column the width left between the badge and the pill.
            Column(Modifier.weight(1f)) {
                Text(ChangeDescriber.summaryOf(changeLines), style = MaterialTheme.typography.titleSmall)
                Text(
                    Formats.relative(p.createdAt, now),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            ProposalStatusPill(p.status, closedByConsent = CareRepository.closedByConsent(p))
        }
        // With zero or one line, the bullet list is skipped and the summary title stands alone.
        if (changeLines.size > 1) {
            Spacer(Modifier.height(8.dp))
            changeLines.forEach { line ->
                Text("• $line", style = MaterialTheme.typography.bodySmall)
            }
        }
        p.note?.let {
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.proposal_note_line, it),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(8.dp))
        when (p.status) {
            ProposalStatus.PENDING -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // requiresApproval picks between the ask and auto wording, and both strings
                    // take the name as their argument.
                    Text(
                        stringResource(
                            if (p.requiresApproval) R.string.proposal_waiting_ask else R.string.proposal_waiting_auto,
                            name,
                        ),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = onCancel) { Text(stringResource(R.string.action_cancel)) }
                }
            }
            ProposalStatus.APPLIED -> {
                val key = if (p.requiresApproval) R.string.proposal_applied_ask else R.string.proposal_applied_auto
                // The decision time is made relative to the same now as the creation time. If
                // decidedAt is null, no time is formatted and an empty string fills that argument.
                Text(stringResource(key, name, p.decidedAt?.let { Formats.relative(it, now) } ?: ""),
                    style = MaterialTheme.typography.bodySmall)
            }
            ProposalStatus.REJECTED -> {
                val reason = p.decisionReason
                // A present decisionReason selects the string that includes the reason. Otherwise
                // the plain rejected line is used.
                val line = reason?.let { stringResource(R.string.proposal_rejected_reason, name, it) }
                    ?: stringResource(R.string.proposal_rejected_line, name)
                Text(
                    line,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            ProposalStatus.FAILED -> Text(
                stringResource(R.string.proposal_failed_line),
                style = MaterialTheme.typography.bodySmall,
            )
            // A cancelled proposal gets a footer only when closedByConsent holds. Other
            // cancellations show nothing here, as do unlisted statuses.
            ProposalStatus.CANCELLED -> if (CareRepository.closedByConsent(p)) {
                Text(
                    stringResource(R.string.proposal_closed_by_consent, name),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            else -> Unit
        }
    }
}
