package app.aldebex.family.link

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.asString
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTextField
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.ListRow
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.SecondaryButton
import app.aldebex.family.ui.SectionHeader
import app.aldebex.family.ui.TonePill
import app.aldebex.family.ui.familyViewModel
import app.aldebex.model.SetupPackStatus

/**
 * Adding a senior: link to a senior's phone by its code, or prepare a gift setup pack. Also lists
 * the links still waiting for a senior's approval and the packs made so far. On the first run
 * there is no back arrow, and "later" goes on to the app.
 */
@Composable
fun AddSeniorScreen(
    firstRun: Boolean,
    onBack: (() -> Unit)?,
    onAdded: () -> Unit,
    onGiftCode: () -> Unit,
    onInviteCaregivers: () -> Unit,
    onPaired: (seniorId: String, seniorName: String) -> Unit,
) {
    val vm = familyViewModel<AddSeniorViewModel> { c, _ -> AddSeniorViewModel(c.seniors, c.gifts) }
    val s by vm.state.collectAsStateWithLifecycle()
    val bar = stringResource(if (firstRun) R.string.onboarding_bar else R.string.add_senior_bar)
    Scaffold(topBar = { FamilyTopBar(bar, onBack = onBack) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(if (firstRun) R.string.onboarding_title else R.string.add_senior_title),
                style = MaterialTheme.typography.headlineSmall,
            )
            if (firstRun) Text(stringResource(R.string.onboarding_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
            NotificationPermissionCard()
            FamilyCard(action = onAdded, actionLabel = stringResource(R.string.add_link_title)) {
                ListRow(stringResource(R.string.add_link_title), subtitle = stringResource(R.string.add_link_body), icon = AldebexIcons.users, tone = Tone.INFO, divider = false)
            }
            FamilyCard(action = onGiftCode, actionLabel = stringResource(R.string.add_gift_title)) {
                ListRow(stringResource(R.string.add_gift_title), subtitle = stringResource(R.string.add_gift_body), icon = AldebexIcons.gift, tone = Tone.OK, divider = false)
            }
            if (s.pending.isNotEmpty()) {
                SectionHeader(stringResource(R.string.add_pending_header))
                s.pending.forEach { p ->
                    val name = p.addressAs.ifBlank { p.displayName }
                    ListRow(name, subtitle = stringResource(R.string.add_pending_since), onClick = { onPaired(p.seniorId, name) })
                }
            }
            if (s.packs.isNotEmpty()) {
                SectionHeader(stringResource(R.string.add_gifts_header))
                s.packs.forEach { pack ->
                    ListRow(pack.addressAs, subtitle = pack.code, trailing = {
                        when (pack.status) {
                            SetupPackStatus.ACTIVE -> TonePill(stringResource(R.string.gift_status_active), Tone.OK)
                            SetupPackStatus.CLAIMED -> TonePill(stringResource(R.string.gift_status_claimed), Tone.INFO)
                            SetupPackStatus.EXPIRED -> TonePill(stringResource(R.string.gift_status_expired), Tone.NEUTRAL)
                        }
                    })
                }
            }
            Text(stringResource(R.string.add_consent_note), style = MaterialTheme.typography.bodySmall)
            if (firstRun) TextButton(onClick = onInviteCaregivers, content = LinkSingletons.laterLabel)
        }
    }
}

/**
 * Linking to a senior by the six-digit code their phone shows (typed, or read from its QR code),
 * with the family relation and an optional note. A claim goes pending until the senior approves.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LinkScreen(
    onBack: () -> Unit,
    onPaired: (seniorId: String, seniorName: String) -> Unit,
    scannedToken: String? = null,
) {
    val vm = familyViewModel<LinkViewModel> { c, saved -> LinkViewModel(c.seniors, saved, scannedToken) }
    val s by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(vm) { vm.events.collect(LinkPendingCollector(onPaired)) }
    Scaffold(topBar = { FamilyTopBar(stringResource(R.string.link_bar), onBack = onBack) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.link_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.link_where_code), color = MaterialTheme.colorScheme.onSurfaceVariant)
            FamilyTextField(s.code, LinkCodeHandler(vm), Modifier.fillMaxWidth(), label = stringResource(R.string.link_code_label))
            SecondaryButton(stringResource(R.string.link_scan), { vm.scan(true) }, Modifier.fillMaxWidth())
            if (s.scanning) QrScanSheet(vm::onScanned) { vm.scan(false) }
            SectionHeader(stringResource(R.string.link_relation_title))
            OutlinedTextField(
                s.relation, vm::onRelation, Modifier.fillMaxWidth(), singleLine = true,
                label = LinkSingletons.relationLabel,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RelationSuggestions.forEach { r -> AssistChip(onClick = { vm.onRelation(r) }, label = { Text(r) }) }
            }
            OutlinedTextField(
                s.note, vm::onNote, Modifier.fillMaxWidth(),
                label = LinkSingletons.noteLabel,
            )
            SectionHeader(stringResource(R.string.link_grants_title))
            Text(stringResource(R.string.link_grants_body), style = MaterialTheme.typography.bodySmall)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = LinkSingletons.suggestedGrantPills,
            )
            s.error?.let { NoticeBanner(it.asString(), Tone.WAIT, icon = AldebexIcons.alert) }
            PrimaryButton(stringResource(R.string.link_submit), LinkSubmitHandler(vm), Modifier.fillMaxWidth(), loading = s.loading)
        }
    }
}

/** Waiting for the senior to approve a link; once approved, opens the senior's dashboard. */
@Composable
fun LinkPendingScreen(
    seniorId: String,
    seniorName: String,
    onPaired: () -> Unit,
    onBack: () -> Unit,
) {
    val vm = familyViewModel<LinkPendingViewModel> { c, _ ->
        LinkPendingViewModel(c.seniors, seniorId, seniorName, foreground = c.visibility.foreground)
    }
    val s by vm.state.collectAsStateWithLifecycle()
    val (title, body) = when (s.phase) {
        PendingPhase.WAITING -> R.string.link_pending_title to R.string.link_pending_body
        PendingPhase.APPROVED -> R.string.link_approved_title to R.string.link_approved_body
        PendingPhase.REJECTED -> R.string.link_rejected_title to R.string.link_rejected_body
    }
    Scaffold(topBar = { FamilyTopBar(stringResource(s.phase.bar), subtitle = s.seniorName, onBack = onBack) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(body), color = MaterialTheme.colorScheme.onSurfaceVariant)
            when (s.phase) {
                PendingPhase.WAITING -> Text(stringResource(R.string.link_pending_privacy), style = MaterialTheme.typography.bodySmall)
                PendingPhase.APPROVED ->
                    PrimaryButton(stringResource(R.string.link_open_dashboard), { vm.openSenior(onPaired) }, Modifier.fillMaxWidth())
                PendingPhase.REJECTED -> Unit
            }
        }
    }
}
