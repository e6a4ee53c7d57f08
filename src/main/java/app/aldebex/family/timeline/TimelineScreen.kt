/*
 * Renders the timeline for one selected senior. A view model built from the app container supplies
 * a single state snapshot, and every part of the layout reads from it. User actions go back
 * through view-model methods: select, setFilter, refresh and loadMore. With no senior and no load
 * in progress, the screen shows an add-senior empty state; otherwise a filter chip row sits above
 * a pull-to-refresh list. The list is built in a fixed order: error banner, zone note,
 * hidden-reason banner, empty state, dated groups with sticky headers, then either a load-more row
 * or an end-of-history line.
 */
package app.aldebex.family.timeline

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.asString
import app.aldebex.family.ui.EmptyState
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.LoadMoreRow
import app.aldebex.family.ui.LoadingList
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.SeniorSelector

/** Timeline of the selected senior's events, filterable and grouped under dated headings. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun TimelineScreen(onAddSenior: () -> Unit) {
    val container = LocalAppContainer.current
    // The factory runs only when no TimelineViewModel is already stored for this owner, so the
    // container's seniors, timeline and clock are captured once at creation and the same instance
    // survives recomposition and configuration changes.
    val vm: TimelineViewModel =
        viewModel(factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                TimelineViewModel(container.seniors, container.timeline, container.clock)
            }
        })
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen stops observing in the background and recomposes from the latest value when it
    // returns.
    val state by vm.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.timeline_title)) },
                actions = { SeniorSelector(state.seniors, state.selected, vm::select, Modifier.padding(end = 12.dp)) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            val senior = state.selected
            // The add-senior prompt requires both no selection and no loading, so a null selection
            // during the first load falls into the else branch and shows the filter row and
            // LoadingList instead.
            if (senior == null && !state.loading) {
                EmptyState(
                    icon = AldebexIcons.users,
                    title = stringResource(R.string.home_empty_title),
                    body = stringResource(R.string.home_empty_body),
                    actionLabel = stringResource(R.string.switcher_add),
                    onAction = onAddSenior,
                )
            } else {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips follow TimelineFilter declaration order, and a chip is marked selected
                    // only when it equals state.filter; tapping one hands the filter to the view
                    // model and changes nothing locally, so the selection moves once new state
                    // arrives.
                    items(TimelineFilter.entries.size) { i ->
                        val filter = TimelineFilter.entries[i]
                        FilterChip(
                            selected = state.filter == filter,
                            onClick = { vm.setFilter(filter) },
                            label = { Text(stringResource(filter.label)) },
                        )
                    }
                }
                // The safe call is needed because this branch is also reached while loading with
                // no selected senior; the resulting name feeds the hidden, empty-since and
                // history-start messages.
                val name = senior?.addressAs.orEmpty()
                // The indicator follows state.refreshing, which is separate from state.loading, so
                // a pull-to-refresh keeps the current list visible while only the loading flag
                // swaps it for LoadingList.
                PullToRefreshBox(
                    isRefreshing = state.refreshing,
                    onRefresh = vm::refresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    if (state.loading) {
                        LoadingList()
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp, 8.dp),
                        ) {
                            // Fixed keys such as "err" and "zone" give these rows stable identity,
                            // so when a banner appears or disappears the lazy list keeps its place
                            // on the remaining rows.
                            state.error?.let { err ->
                                item(key = "err") {
                                    NoticeBanner(
                                        text = err.asString(),
                                        tone = Tone.WAIT,
                                        icon = AldebexIcons.alert,
                                        modifier = Modifier.padding(bottom = 8.dp),
                                    )
                                }
                            }
                            // The zone note is combined with the current time formatted in
                            // state.zone, so the text shows the clock as it reads in that zone.
                            state.zoneNote?.let { note ->
                                item(key = "zone") {
                                    NoticeBanner(
                                        text = stringResource(
                                            R.string.timeline_zone_note,
                                            note.asString(),
                                            Formats.clock(state.now, state.zone),
                                        ),
                                        tone = Tone.INFO,
                                        icon = AldebexIcons.clock,
                                        modifier = Modifier.padding(bottom = 8.dp),
                                    )
                                }
                            }
                            // Explains a hidden or empty timeline in place of the normal empty state.
                            when (val hidden = state.hidden) {
                                // A null reason means the timeline is visible, which the
                                // empty-state and end-line conditions below also require.
                                null -> Unit
                                // Both hidden branches reuse the key "hidden", which is valid
                                // because the when emits at most one of them, and switching
                                // between reasons keeps the same slot.
                                HiddenReason.BY_CHOICE -> item(key = "hidden") {
                                    NoticeBanner(
                                        text = stringResource(R.string.timeline_hidden_by_choice, name),
                                        tone = Tone.NEUTRAL,
                                        icon = Icons.Rounded.Lock,
                                    )
                                }
                                HiddenReason.NEEDS_LIVE -> item(key = "hidden") {
                                    NoticeBanner(
                                        text = stringResource(R.string.timeline_zones_need_live, name),
                                        tone = Tone.NEUTRAL,
                                        icon = Icons.Rounded.Lock,
                                    )
                                }
                            }
                            // The empty state needs no hidden reason, no groups and no further
                            // pages. When canLoadMore is true, an empty group list falls through
                            // to the load-more row instead, so older entries can still be reached.
                            if (state.hidden == null && state.groups.isEmpty() && !state.canLoadMore) {
                                val since = state.historyStart
                                item(key = "empty") {
                                    // The since-date wording is used only with the ALL filter and
                                    // a known historyStart. Any other filter, or a null
                                    // historyStart, gives the generic body, so a filtered view
                                    // with no matches does not claim that nothing happened since
                                    // that date.
                                    EmptyState(
                                        icon = AldebexIcons.clock,
                                        title = stringResource(R.string.timeline_empty_title),
                                        body = if (since != null && state.filter == TimelineFilter.ALL)
                                            stringResource(R.string.timeline_empty_since, name, Formats.fullDate(since, state.zone))
                                        else stringResource(R.string.timeline_empty_body),
                                    )
                                }
                            }
                            for (group in state.groups) {
                                // Keys are built from the header text, so each DayGroup header
                                // must be distinct; two groups with the same header would produce
                                // duplicate keys, which LazyColumn does not accept.
                                stickyHeader(key = "h-${group.header}") {
                                    // The opaque background stops rows that scroll under the
                                    // pinned header from showing through it.
                                    Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).padding(vertical = 8.dp)) {
                                        Text(
                                            group.header,
                                            style = MaterialTheme.typography.titleSmall,
                                            color = MaterialTheme.colorScheme.primary,
                                            modifier = Modifier.semantics { heading() },
                                        )
                                    }
                                }
                                // All events of a day share one card item, so each group adds
                                // exactly two list items: the sticky header and this card.
                                item(key = "g-${group.header}") {
                                    FamilyCard(Modifier.fillMaxWidth().padding(bottom = 8.dp), contentPadding = PaddingValues(14.dp, 4.dp)) {
                                        group.events.forEach { event ->
                                            EventRow(event = event, now = state.now, showRelative = true, zone = state.zone)
                                        }
                                    }
                                }
                            }
                            // The load-more row and the end line never appear together; the end
                            // line needs no further pages, no hidden reason and at least one
                            // group.
                            if (state.canLoadMore) {
                                item(key = "more") {
                                    // shown counts events across all groups. Together with the
                                    // filter and loadedSince it forms resetKey, so a change in any
                                    // of the three gives LoadMoreRow a new key.
                                    val shown = state.groups.sumOf { it.events.size }
                                    val since = state.loadedSince
                                    LoadMoreRow(
                                        loading = state.loadingMore,
                                        failed = state.loadMoreFailed,
                                        resetKey = Triple(state.filter, since, shown),
                                        onLoadMore = vm::loadMore,
                                        // States how far back the loaded entries reach.
                                        detail = since?.let {
                                            // With loadedSince null there is no detail. Otherwise
                                            // shown == 0 picks the none-loaded wording and any
                                            // positive count the loaded-since wording, both with
                                            // the same weekday date.
                                            when {
                                                // Nothing has been loaded for this filter yet.
                                                shown == 0 -> stringResource(
                                                    R.string.timeline_none_loaded_since,
                                                    Formats.weekdayDate(it, state.zone),
                                                )
                                                else -> stringResource(
                                                    R.string.timeline_loaded_since,
                                                    Formats.weekdayDate(it, state.zone),
                                                )
                                            }
                                        },
                                    )
                                }
                            } else if (state.hidden == null && state.groups.isNotEmpty()) {
                                item(key = "end") {
                                    // A known historyStart gives the named start-of-history line
                                    // with a full date; a null one falls back to the generic end
                                    // text.
                                    val since = state.historyStart
                                    Text(
                                        since?.let {
                                            stringResource(
                                                R.string.timeline_history_start,
                                                name,
                                                Formats.fullDate(it, state.zone),
                                            )
                                        } ?: stringResource(R.string.timeline_end),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
