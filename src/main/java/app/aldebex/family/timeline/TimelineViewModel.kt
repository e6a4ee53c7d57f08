/*
 * Builds one timeline screen state for the selected senior from the repositories' event, coverage
 * and grant data plus two local flows: the chosen filter and a set of request flags. The selected
 * id drives both the cached event stream and the coverage stream, and switching seniors cancels
 * the old streams and resets the flags. Refreshing, paging back and changing the filter write only
 * to the flags or filter, and the combined state then recomputes. A refresh or filter change can
 * also trigger one extra page so that a narrow filter is not left empty.
 */
package app.aldebex.family.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.core.Clock
import app.aldebex.family.core.Formats
import app.aldebex.family.core.Problems
import app.aldebex.family.core.SeniorTime
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.family.data.repo.TimelineCoverage
import app.aldebex.family.data.repo.TimelineRepository
import app.aldebex.model.Event
import app.aldebex.model.GrantSet
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationMode
import app.aldebex.network.ApiResult
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The selected senior's timeline, grouped per day, with category filtering and paging
 * further back via [loadMore].
 */
class TimelineViewModel(
    private val seniors: SeniorsRepository,
    internal val timeline: TimelineRepository,
    private val clock: Clock,
) : ViewModel() {
    /**
     * Also feeds the coverage lookup, so changing it re-queries coverage under the new server
     * categories.
     */
    private val filter = MutableStateFlow(TimelineFilter.ALL)
    /**
     * Request progress held apart from repository data; refresh, loadMoreNow and the senior-switch
     * collector each replace or copy it.
     */
    private val flags = MutableStateFlow(Flags())

    private val selectedId: Flow<String?> = seniors.selected
        .map { it?.seniorId }
        .distinctUntilChanged()

    /**
     * flatMapLatest drops the previous senior's event stream as soon as the id changes, so a late
     * emission from it cannot reach the new state.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val events = selectedId
        .flatMapLatest { id -> id?.let(timeline::events) ?: flowOf(emptyList()) }

    /**
     * With no senior selected, coverage reports nothing more to load, which keeps canLoadMore
     * false downstream.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val coverage = combine(
        selectedId,
        filter,
    ) { id, f -> id to f }
        .flatMapLatest { (id, f) ->
            id?.let { timeline.coverage(it, f.serverCategories) }
                ?: flowOf(TimelineCoverage(canLoadMore = false))
        }

    val state: StateFlow<TimelineUiState> = combine(
        seniors.active,
        seniors.selected,
        combine(events, coverage) { e, c -> e to c },
        filter,
        flags,
    ) { active, selected, eventsAndCoverage, f, fl ->
        val (loaded, cov) = eventsAndCoverage
        val now = clock.now()
        // Drop cached events older than the coverage's `since`.
        val visible = TimelineFilter.apply(loaded, f).filter { it.at >= cov.since }
        val grants = GrantSet(selected?.link?.grants.orEmpty(), now)
        // For example, a LOCATION filter with no visible category and a location mode of ASK gives
        // NEEDS_LIVE; any hidden reason also forces canLoadMore to false.
        val hidden = when {
            f == TimelineFilter.ALL -> null
            f.categories.any { EventVisibility.visible(it, grants) } -> null
            f == TimelineFilter.LOCATION && grants.locationMode() == LocationMode.ASK ->
                HiddenReason.NEEDS_LIVE
            else -> HiddenReason.BY_CHOICE
        }
        val zone = SeniorTime.zone(selected)
        // loading is true only while the first refresh is pending and there are no cached events
        // to show. loadedSince prefers the coverage bound; when that is Long.MIN_VALUE it falls
        // back to the oldest visible event, so events at 1000 and 3000 give 1000.
        TimelineUiState(
            seniors = active,
            selected = selected,
            filter = f,
            groups = group(visible, now, zone),
            loading = !fl.loaded && loaded.isEmpty(),
            refreshing = fl.refreshing,
            loadingMore = fl.loadingMore,
            canLoadMore = selected != null && fl.loaded && cov.canLoadMore && hidden == null,
            loadMoreFailed = fl.loadMoreFailed,
            loadedSince = cov.since.takeIf { cov.canLoadMore && it != Long.MIN_VALUE }
                ?: visible.minOfOrNull { it.at }.takeIf { cov.canLoadMore },
            historyStart = selected?.link?.takeIf { !cov.canLoadMore && it.status == LinkStatus.ACTIVE }
                ?.decidedAt,
            error = fl.error,
            hidden = hidden,
            now = now,
            zone = zone,
            zoneNote = SeniorTime.label(zone, now, selected?.addressAs),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TimelineUiState())

    init {
        // Each newly selected senior starts unloaded and gets a fresh first page.
        viewModelScope.launch {
            // A null id marks the flags loaded, so the empty screen does not show a spinner.
            selectedId.collect { id ->
                flags.value = Flags(loaded = id == null)
                id?.let { refresh(it) }
            }
        }
    }

    /**
     * Clears an earlier load-more failure, and on success clears the error, because the first page
     * is fetched again.
     */
    internal suspend fun refresh(seniorId: String) {
        flags.value = flags.value.copy(refreshing = true)
        val r = timeline.refresh(seniorId)
        flags.value = flags.value.copy(
            loaded = true,
            refreshing = false,
            loadMoreFailed = false,
            error = if (r is ApiResult.Success) null else Problems.text(r),
        )
        // Runs after the flags are updated, so a filter with no own pages can page once on top of
        // the fresh data.
        fillFilter()
    }

    fun refresh() {
        // Reads the shared state's current value and does nothing while it has no senior selected.
        val id = state.value.selected?.seniorId ?: return
        viewModelScope.launch { refresh(id) }
    }

    fun loadMore() {
        viewModelScope.launch { loadMoreNow() }
    }

    /**
     * Returns true only when a page request ran and succeeded; a skipped request returns false.
     */
    private suspend fun loadMoreNow(): Boolean {
        val id = seniors.selected.first()?.seniorId ?: return false
        val f = filter.value
        // The loadingMore flag stops a second page request while one is in flight.
        if (flags.value.loadingMore || !timeline.canLoadMore(id, f.serverCategories)) return false
        flags.value = flags.value.copy(loadingMore = true)
        val r = timeline.loadMore(id, f.serverCategories)
        // On success any earlier error is kept, because only refresh clears it.
        flags.value = flags.value.copy(
            loadingMore = false,
            loadMoreFailed = r !is ApiResult.Success,
            error = if (r is ApiResult.Success) flags.value.error else Problems.text(r),
        )
        return r is ApiResult.Success
    }

    fun setFilter(f: TimelineFilter) {
        filter.value = f
        // Resets the failure flag so the new filter can offer paging again.
        flags.value = flags.value.copy(loadMoreFailed = false)
        viewModelScope.launch { fillFilter() }
    }

    /**
     * For a filter whose categories the grants allow, loads one more page when the coverage says
     * there is more and the repository holds no pages of its own for that filter yet; see
     * [TimelineRepository.hasOwnPages].
     */
    private suspend fun fillFilter() {
        val f = filter.value
        // ALL shares the main pages, so it never needs its own fill.
        if (f == TimelineFilter.ALL) return
        val sel = seniors.selected.first() ?: return
        val grants = GrantSet(sel.link!!.grants, clock.now())
        // If the grants hide every category of the filter, paging is skipped, matching the hidden
        // state.
        if (f.categories.none { EventVisibility.visible(it, grants) }) return
        val cov = timeline.coverage(sel.seniorId, f.serverCategories).first()
        // Pages at most once here; later pages come only through loadMore.
        if (!cov.canLoadMore || timeline.hasOwnPages(sel.seniorId, f.serverCategories)) return
        loadMoreNow()
    }

    fun select(id: String) = viewModelScope.launch { seniors.select(id) }

    private data class Flags(
        val loaded: Boolean = false,
        val refreshing: Boolean = false,
        val loadingMore: Boolean = false,
        val loadMoreFailed: Boolean = false,
        val error: UiText? = null,
    )

    /**
     * group splits events by calendar day in the given zone, newest day first, and sorts each
     * day's events newest first. Each header is built from the first event of that day in input
     * order.
     */
    companion object {
        /** Newest first, grouped per local calendar day in [zone]. */
        fun group(events: List<Event>, now: Long, zone: ZoneId = Formats.zone): List<DayGroup> =
            events
                .groupBy { Formats.localDate(it.at, zone) }
                .toSortedMap(compareByDescending<LocalDate> { it })
                .map { (_, list) -> DayGroup(Formats.dayHeader(list.first().at, now, zone), list.sortedByDescending { it.at }) }
    }
}
