/*
 * Shows the family-side list of proposals for one senior, and builds SeniorHomeState values from a
 * senior summary. ProposalsScreen takes the app container from the composition, gets or creates a
 * ProposalsViewModel, and collects its base and labels flows while the lifecycle is active. From
 * those two values it draws a loading list, an empty state or a card list. Each card's cancel
 * action passes that proposal's id to vm.cancel.
 */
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
    // The state is built for the current moment, so two calls can return different results.
    val now = LocalDateTime.now()
    val status = s?.status
    val base = SeniorHomeState.at(now, status?.battery)
    // Charging is true only when status.charging is exactly true, so with no summary the result is
    // charging false and online true.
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
    // Putting seniorId in the key gives each senior a separate ViewModel. The factory runs only
    // when no ViewModel exists yet for that key.
    val vm: ProposalsViewModel = viewModel(key = "proposals-$seniorId", factory = factory)
    val base by vm.base.collectAsStateWithLifecycle()
    val labels by vm.labels.collectAsStateWithLifecycle()
    CareEvents(vm)
    Scaffold(topBar = { FamilyTopBar(stringResource(R.string.care_proposals), subtitle = base.name, onBack = onBack) }) { pad ->
        // 라벨이 채워진 뒤에야 목록을 그린다.
        val known = labels
        // The loading list also appears during a reload that has no proposals yet. Proposals that
        // are already loaded stay visible while a reload runs.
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
                // Keying items by proposal id keeps each card tied to its proposal when the list
                // changes, so ids must be unique within the list.
                items(base.proposals, key = { it.id }) { p ->
                    ProposalCard(p, base.name, System.currentTimeMillis()) { vm.cancel(p.id) }
                }
            }
        }
    }
}
