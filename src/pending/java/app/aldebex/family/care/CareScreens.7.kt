package app.aldebex.family.care

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.designsystem.home.SeniorHomeState
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.EmptyState
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.LoadingList
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.model.Proposal
import app.aldebex.model.SeniorSummary
import java.time.LocalDateTime

/** 미리보기용 홈 상태 — 주어진 상태에 SOS 버튼 표시 여부만 바꿔 넣는다. */
fun previewState(state: SeniorHomeState, sosButton: Boolean): SeniorHomeState = state.copy(sosButton = sosButton)

/** 어르신 요약의 배터리·충전·연결 상태로 지금 시각의 홈 상태를 만든다. 요약이 없으면 연결된 것으로 본다. */
fun homeState(s: SeniorSummary?): SeniorHomeState {
    val now = LocalDateTime.now()
    val status = s?.status
    val base = SeniorHomeState.at(now, status?.battery)
    // Charging is true only when explicitly reported. A missing summary or status counts as
    // online.
    return base.copy(charging = status?.charging == true, online = status?.online ?: true)
}

/** 제안 목록 화면 — 어르신에게 보낸 제안들을 카드로 보여 준다. */
@Composable
fun ProposalsScreen(seniorId: String, onBack: () -> Unit) {
    val c = LocalAppContainer.current
    val factory = viewModelFactory {
        initializer {
            createSavedStateHandle()
            ProposalsViewModel(seniorId, c.seniors, c.care)
        }
    }
    // Keying by seniorId gives each senior its own ViewModel in the shared store; without it, a
    // later seniorId would reuse the instance built for the first one.
    val vm: ProposalsViewModel = viewModel(key = "proposals-$seniorId", factory = factory)
    val base by vm.base.collectAsStateWithLifecycle()
    val labels by vm.labels.collectAsStateWithLifecycle()
    CareEvents(vm)
    Scaffold(topBar = { FamilyTopBar(stringResource(R.string.care_proposals), back = onBack, name = base.name) }) { pad ->
        // 라벨이 채워진 뒤에야 목록을 그린다.
        val known = labels
        // Labels must be loaded first. The spinner shows during a refresh only while no proposals
        // are held yet, so a reload keeps the existing list on screen.
        if (known == null || (base.loading && base.proposals.isEmpty())) {
            LoadingList(Modifier.padding(pad))
        } else if (base.proposals.isEmpty()) {
            EmptyState(AldebexIcons.gift, stringResource(R.string.proposals_empty_title), stringResource(R.string.proposals_empty_body, base.name), Modifier.padding(pad))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item { NoticeBanner(stringResource(R.string.proposals_explain, base.name), Tone.INFO) }
                // A stable id key keeps each card's remembered sheet state attached to its
                // proposal when the list reorders.
                items(base.proposals, key = { it.id }) { p ->
                    ProposalCard(p, known[p.id].orEmpty(), base.name) { vm.cancel(p.id) }
                }
            }
        }
    }
}

/** 제안 카드 — 제안 내용과 시간, 상태를 보여 준다. */
@Composable
private fun ProposalCard(p: Proposal, lines: List<String>, name: String, onCancel: () -> Unit) {
    // Read on each recomposition, so the shown time updates only when the card recomposes.
    val now = System.currentTimeMillis()
    FamilyCard(Modifier.fillMaxWidth()) { proposalCardContent(lines, p, name, now, onCancel) }
}

/** [ProposalCard] 본문. 대기 중인 제안에만 취소 버튼을 둔다. */
@Composable
private fun ColumnScope.proposalCardContent(lines: List<String>, p: Proposal, name: String, now: Long, onCancel: () -> Unit) {
    // This is held only by remember, so an open sheet closes once the item leaves composition.
    val editSheetOpen = remember { mutableStateOf(false) }
    lines.forEach { Text(it, style = AldebexType.body, color = AldebexColors.ink) }
    Caption(p.displayTime(now, name), color = AldebexColors.muted)

    val rejection = p.rejectionReason
    val failed = p.state == ProposalState.FAILED
    // 거절·발송실패는 상태 칩 대신 사유 문구만 본문에 남긴다.
    val leftAccent = when {
        // Rejection wins over FAILED because it is checked first.
        p.isRejected -> CardAccent.WARN
        failed -> CardAccent.DANGER
        else -> null
    }
    if (p.isRejected) {
        // A rejected proposal with a blank or missing reason shows no caption at all.
        if (!rejection.isNullOrBlank()) Caption(stringResource(R.string.proposal_rejected_reason, rejection), color = AldebexColors.danger)
    } else if (failed) {
        Caption(stringResource(R.string.proposal_failed), color = AldebexColors.danger)
    } else {
        val accepted = p.state == ProposalState.ACCEPTED
        FlowChip(
            label = stringResource(if (accepted) R.string.proposal_accepted else R.string.proposal_pending),
            selected = accepted,
            onClick = {},
        )
    }

    when (leftAccent) {
        CardAccent.WARN -> WithCareWing(rightLabel = stringResource(R.string.care_action_recallfresh), onRightClick = { editSheetOpen.value = true }) {}
        CardAccent.DANGER -> WithCareWing(onRightClick = { editSheetOpen.value = true }) {}
        null -> {}
    }

    // The cancel footer appears for every state except rejected and failed, so accepted proposals
    // get it too.
    if (leftAccent == null) {
        RowCareFootBar(null, listOf(CareAction(stringResource(R.string.care_action_cancel), 0, onCancel)))
    }

    if (editSheetOpen.value) {
        // Confirming with a null or blank replacement only closes the sheet and does not cancel.
        CancelEditSheet(
            target = CancelEditTarget(p.id, p.content.ifBlank { stringResource(p.kind.labelRes) }, stringResource(R.string.careedit_recall_eyebrow), ChipTone.CARE),
            onDismiss = { editSheetOpen.value = false },
            onConfirm = { replacement ->
                if (!replacement.isNullOrBlank()) onCancel()
                editSheetOpen.value = false
            },
        )
    }
}
