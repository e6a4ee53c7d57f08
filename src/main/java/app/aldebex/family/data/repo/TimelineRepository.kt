package app.aldebex.family.data.repo

import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.Page
import app.aldebex.network.ApiResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Paged activity timeline per senior: fetches the newest [PAGE] events from the backend, loads
 * older pages by cursor and keeps the results in the cache. Paging windows are keyed on
 * (senior, category filter set), so each filter set pages on its own.
 */
class TimelineRepository(
    private val backend: FamilyBackend,
    private val cache: FamilyCache,
) {
    /**
     * @param cursor resume point for the next older page — null once the backend has nothing
     *   older for this timeline.
     * @param since time of the oldest event loaded so far, or [Long.MIN_VALUE] once there is
     *   nothing older to load.
     */
    private data class Window(val cursor: String?, val since: Long)

    /**
     * Keyed by key(): senior id, "|", then the sorted category names joined by commas, so filter
     * order never matters and the unfiltered key ends in "|".
     */
    private val caps = MutableStateFlow<Map<String, Window>>(emptyMap())

    /**
     * Senior ids that have loaded older pages: the next refresh reconciles the cache from the
     * page's oldest row on instead of resetting it.
     */
    private val deep = ConcurrentHashMap.newKeySet<String>()

    /** Cached events of [seniorId]. */
    fun events(seniorId: String): Flow<List<Event>> = cache.events(seniorId)

    /**
     * How far the [categories] timeline reaches, reactively: combines the unfiltered window with
     * the filter set's own.
     */
    fun coverage(seniorId: String,
                 categories: Set<EventCategory> = emptySet()): Flow<TimelineCoverage> =
        caps.map { coverageOf(it, seniorId, categories) }.distinctUntilChanged()

    /**
     * The deeper of the unfiltered window and the [categories] window. With neither loaded yet,
     * nothing can be loaded more.
     */
    private fun coverageOf(caps: Map<String, Window>,
                           seniorId: String,
                           categories: Set<EventCategory>): TimelineCoverage {
        val all = caps[key(seniorId, emptySet<EventCategory>())]
        val own = if (categories.isEmpty()) null else caps[key(seniorId, categories)]
        if (all == null && own == null) return TimelineCoverage()
        // A missing window counts as Long.MAX_VALUE so the other decides; unfiltered 1000 and
        // filtered 800 give 800.
        val since = minOf(all?.since ?: Long.MAX_VALUE, own?.since ?: Long.MAX_VALUE)
        // Long.MIN_VALUE in either window ends paging, so an unfiltered timeline that reached its
        // end also stops every filter set.
        return TimelineCoverage(since, since != Long.MIN_VALUE)
    }

    fun canLoadMore(seniorId: String, categories: Set<EventCategory> = emptySet()): Boolean =
        coverageOf(caps.value, seniorId, categories).canLoadMore

    /** Whether [categories] has a paging window of its own yet. */
    fun hasOwnPages(seniorId: String, categories: Set<EventCategory>): Boolean =
        caps.value.containsKey(key(seniorId, categories))

    /**
     * Fetches the newest [PAGE] events. If older pages were loaded and the new page overlaps the
     * cached rows, only the rows from the page's oldest event on are replaced and the paging
     * windows stay; otherwise the cache and all of the senior's windows are reset.
     */
    suspend fun refresh(seniorId: String): ApiResult<Page<Event>> {
        val r = backend.events(seniorId, limit = PAGE)
        val page = when (r) {
            is ApiResult.Success -> r.value
            else -> return r
        }
        val k = key(seniorId, emptySet<EventCategory>())
        // Smallest timestamp in the page, so the oldest row it holds; cached rows older than it
        // are kept.
        val newestAt = page.items.minOfOrNull { it.at }
        // Reconciles only when older pages were loaded, the backend has more past this page, the
        // page is not empty and at least one of its ids is already cached, so the page meets the
        // cached history without a gap.
        val spansDeepHistory = seniorId in deep &&
            page.nextCursor != null && newestAt != null &&
            cache.events(seniorId).first().map { it.id }.toHashSet()
                .let { ids -> page.items.any { it.id in ids } }
        if (spansDeepHistory) {
            // Keep the older history; replace only the range this page covers.
            cache.replaceEventsSince(seniorId, newestAt!!, page.items)
        } else {
            cache.replaceEvents(seniorId, page.items)
            // Without the mark, later refreshes reset again until loadMore runs.
            deep.remove(seniorId)
            // The "|" in the prefix spares ids that merely start with this senior id. Every filter
            // window is dropped and the unfiltered one restarts from this page.
            caps.update { it.filterKeys { !it.startsWith("$seniorId|") } + (k to window(page, previous = null)) }
        }
        return r
    }

    /**
     * Loads the next older [PAGE] of the [categories] timeline ([emptySet] = unfiltered) into the
     * cache. Without a window yet, the unfiltered timeline starts with [refresh].
     */
    suspend fun loadMore(seniorId: String,
                         categories: Set<EventCategory> = emptySet()): ApiResult<Page<Event>> {
        val k = key(seniorId, categories)
        val journey = caps.value[k]
        // Past the end this returns an empty success page, not an error.
        if (!canLoadMore(seniorId, categories)) return ApiResult.Success(Page(emptyList()))
        if (journey == null && categories.isEmpty()) return refresh(seniorId)
        // A filter set without its own window passes a null cursor.
        val r = backend.events(seniorId, categories, journey?.cursor, PAGE)
        val page = when (r) {
            is ApiResult.Success -> r.value
            else -> return r
        }
        // Upsert merges older rows into the cache; the deep mark then makes the next refresh keep
        // them.
        cache.upsertEvents(seniorId, page.items)
        deep.add(seniorId)
        caps.update { it + (k to window(page, journey)) }
        return r
    }

    /** A new event acknowledged by the backend goes straight into the cache. */
    suspend fun append(event: Event) { cache.upsertEvents(event.seniorId, listOf(event)) }

    /** Drops the senior's paging windows and deep-load mark. */
    fun forget(seniorId: String) {
        deep.remove(seniorId)
        caps.update { it.filterKeys { !it.startsWith("$seniorId|") } }
    }

    fun forgetAll() {
        deep.clear()
        caps.value = emptyMap()
    }

    /** A page's continuation state, chainable from [previous]'s since watermark. */
    private fun window(page: Page<Event>, previous: Window?): Window {
        val cursor = page.nextCursor
        // No cursor marks the end. Otherwise the watermark only moves back: previous 1000 and page
        // oldest 800 give 800, and an empty page keeps 1000.
        val since =
            if (page.nextCursor == null) Long.MIN_VALUE                    // the timeline ends here
            else minOf(page.items.minOfOrNull { it.at } ?: Long.MAX_VALUE,
                       previous?.since ?: Long.MAX_VALUE)
        return Window(cursor, since)
    }

    /** One paging window per senior × category filter set. */
    private fun key(seniorId: String, categories: Set<EventCategory>): String =
        "$seniorId|${categories.map { it.name }.sorted().joinToString(",")}"

    companion object {
        const val PAGE = 50
    }
}
