/*
 * Shows one senior's SOS event history as a list that loads more pages on request. The view model
 * is built from the app container's sos and seniors dependencies, and its state flow is collected
 * only while the lifecycle is active. Each recomposition reads that state to draw, in order, an
 * optional error banner, an empty placeholder, one row per event and a load-more row. That last
 * row calls back into the view model to fetch older events.
 */
package app.aldebex.family.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.asString
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.LoadMoreRow
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.NoticeBanner

/**
 * All SOS events for the senior. Tapping an entry calls [onOpen] with the event id.
 */
@Composable
fun SosHistoryScreen(seniorId: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val container = LocalAppContainer.current
    // The key includes seniorId, so each senior gets a separate view model in the store, and
    // opening another senior never reuses the first one's list.
    val vm: SosHistoryViewModel =
        viewModel(
            key = "soshist-$seniorId",
            factory =
                viewModelFactory {
                    initializer {
                        createSavedStateHandle()
                        SosHistoryViewModel(
                            seniorId,
                            container.sos,
                            container.seniors,
                        )
                    }
                },
        )
    val state by vm.state.collectAsStateWithLifecycle()
    // Read on every recomposition and shared by all rows, so their relative times agree with each
    // other and only advance when the screen recomposes.
    val now = System.currentTimeMillis()

    Scaffold(
        topBar = {
            FamilyTopBar(
                title = stringResource(R.string.sos_history_bar),
                subtitle = state.senior?.addressAs,
                onBack = onBack,
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            state.error?.let { err ->
                item {
                    NoticeBanner(
                        text = err.asString(),
                        tone = Tone.WAIT,
                        icon = AldebexIcons.alert,
                    )
                }
            }
            // The placeholder waits until loading is false, so no empty message shows during the
            // first fetch; it can appear together with the error banner.
            if (!state.loading && state.items.isEmpty()) {
                item { EmptySosHistory() }
            }
            // Keying by event id keeps each row's identity stable when older pages are appended
            // below it.
            items(state.items, key = { it.id }) { ev ->
                SosAlertEventItem(event = ev, now = now, onOpen = { onOpen(ev.id) })
            }
            if (state.canLoadMore) {
                item(key = "more") {
                    // The item count is passed as resetKey, so its value changes whenever a page
                    // adds events.
                    LoadMoreRow(
                        loading = state.loadingMore,
                        failed = state.loadMoreFailed,
                        resetKey = state.items.size,
                        onLoadMore = vm::loadMore,
                        loadLabel = stringResource(R.string.action_load_older),
                    )
                }
            }
        }
    }
}
