package app.aldebex.family.timeline

import app.aldebex.family.core.Formats
import app.aldebex.family.core.UiText
import app.aldebex.model.SeniorSummary
import java.time.ZoneId

/**
 * The defaults describe the first frame: loading is true, with no seniors, selection or events.
 * `now` stays 0 until a real time is supplied.
 */
data class TimelineUiState(
    val seniors: List<SeniorSummary> = emptyList(),
    val selected: SeniorSummary? = null,
    val filter: TimelineFilter = TimelineFilter.ALL,
    /** Events grouped by day, as the screen renders them. */
    val groups: List<DayGroup> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val canLoadMore: Boolean = false,
    val loadMoreFailed: Boolean = false,
    val loadedSince: Long? = null,
    val historyStart: Long? = null,
    val error: UiText? = null,
    /** Why the timeline is hidden, or `null` when it is not. */
    val hidden: HiddenReason? = null,
    /** Current time used for relative timestamps. */
    val now: Long = 0L,
    /** Zone used for day bucketing and formatting. */
    val zone: ZoneId = Formats.zone,
    val zoneNote: UiText? = null,
) {
    val hiddenByChoice: Boolean get() = hidden == HiddenReason.BY_CHOICE
}
