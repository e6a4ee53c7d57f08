/*
 * Shows the care hub for the selected senior, or an empty state that offers to add one when no
 * senior is selected. It reads CareHubViewModel.State on each composition. The selected summary
 * feeds every row, the config supplies the blueprint, and the proposal list is counted for a
 * status row. Each navigation is a callback that takes a SeniorSummary, and each row and card
 * action here passes it the selected senior, so this body holds no state of its own. Rows are
 * grouped under phone, media and safety headers in one lazy column.
 */
package app.aldebex.family.care

import app.aldebex.family.ui.SectionHeader
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HealthAndSafety
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.fa
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.EmptyState
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.ListRow
import app.aldebex.model.Blueprint
import app.aldebex.model.GrantSet
import app.aldebex.model.ProposalStatus
import app.aldebex.model.SeniorSummary

@Composable
fun careScreenBody(
    onAddSenior: () -> Unit,
    onContacts: (SeniorSummary) -> Unit,
    onMeds: (SeniorSummary) -> Unit,
    onReminders: (SeniorSummary) -> Unit,
    onModules: (SeniorSummary) -> Unit,
    onHomeEditor: (SeniorSummary) -> Unit,
    state: CareHubViewModel.State,
    onProposals: (SeniorSummary) -> Unit,
    onPhoto: (SeniorSummary) -> Unit,
    onMessages: (SeniorSummary) -> Unit,
    onVoice: (SeniorSummary) -> Unit,
    onHealth: (SeniorSummary) -> Unit,
    onSosHistory: (SeniorSummary) -> Unit,
    pad: PaddingValues,
) {
    // Copying the selection into a local lets the compiler smart-cast it after the null check, and
    // every lambda below captures this same summary.
    val s = state.selected
    if (s == null) {
        EmptyState(
            icon = AldebexIcons.heart,
            title = stringResource(R.string.home_empty_title),
            body = stringResource(R.string.home_empty_body),
            modifier = Modifier.padding(pad),
            actionLabel = stringResource(R.string.switcher_add),
            onAction = onAddSenior,
        )
        // Nothing else is composed without a senior, which is why the empty state applies pad
        // itself.
        return
    }
    // Built once per composition and shared by the phone card and the home layout card.
    val grants = GrantSet(s.link.grants)
    // A blank address form, whether empty or only spaces, falls back to the display name. This
    // name is used in the header and in the voice row's subtitle.
    val name = s.addressAs.ifBlank { s.displayName }
    // The config can be null, as the safe call below shows, so the blueprint is null until it
    // exists.
    val cfg = state.config

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(pad),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { CareHeader(s, name) }
        item { SectionHeader(stringResource(R.string.care_section_phone)) }
        item {
            FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                // The rows are laid out in this card's content scope.
                CareCards(cfg, s, grants, { onContacts(s) }, { onMeds(s) }, { onReminders(s) }, { onModules(s) })
            }
        }
        item {
            // Read inside the item so the home card gets whatever blueprint the current config
            // holds, including null.
            val bp: Blueprint? = cfg?.blueprint
            FamilyCard(
                Modifier.fillMaxWidth(),
                action = { onHomeEditor(s) },
                actionLabel = stringResource(R.string.care_home_layout),
            ) {
                FamilyCardContent(bp, s, grants)
            }
        }
        item {
            // Both counts scan the same list, and proposals in any other status count in neither.
            // For example, 3 pending, 1 applied and 2 others give the counts 3 and 1 and the WAIT
            // tone, because pending is above zero. With no pending proposals the tone is INFO.
            val pending = state.proposals.count { it.status == ProposalStatus.PENDING }
            val applied = state.proposals.count { it.status == ProposalStatus.APPLIED }
            FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                ListRow(
                    title = stringResource(R.string.care_proposals),
                    icon = Icons.Rounded.Tune,
                    subtitle = stringResource(R.string.care_proposals_counts, pending.fa(), applied.fa()),
                    tone = if (pending > 0) Tone.WAIT else Tone.INFO,
                    onClick = { onProposals(s) },
                )
            }
        }
        item { SectionHeader(stringResource(R.string.care_section_media)) }
        item {
            FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                ListRow(
                    title = stringResource(R.string.qa_photo),
                    icon = AldebexIcons.photo,
                    subtitle = stringResource(R.string.care_photo_sub),
                    onClick = { onPhoto(s) },
                )
                ListRow(
                    title = stringResource(R.string.care_messages),
                    icon = AldebexIcons.message,
                    subtitle = stringResource(R.string.care_messages_sub),
                    onClick = { onMessages(s) },
                )
                // The subtitle string takes the resolved name as a format argument, so it follows
                // the same fallback as the header.
                ListRow(
                    title = stringResource(R.string.qa_voice),
                    icon = AldebexIcons.mic,
                    subtitle = stringResource(R.string.care_voice_sub, name),
                    onClick = { onVoice(s) },
                )
            }
        }
        item { SectionHeader(stringResource(R.string.care_section_safety)) }
        item {
            FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                ListRow(
                    title = stringResource(R.string.health_title),
                    icon = Icons.Rounded.HealthAndSafety,
                    subtitle = stringResource(R.string.care_health_sub),
                    tone = Tone.OK,
                    onClick = { onHealth(s) },
                )
                // Health uses the OK tone while SOS history uses DANGER, which sets the two safety
                // rows apart.
                ListRow(
                    title = stringResource(R.string.sos_history_bar),
                    icon = AldebexIcons.sos,
                    subtitle = stringResource(R.string.care_sos_sub),
                    tone = Tone.DANGER,
                    onClick = { onSosHistory(s) },
                )
            }
        }
        // Adds 96dp of scroll room after the last card, on top of the 16dp content padding.
        item { Spacer(Modifier.height(96.dp)) }
    }
}
