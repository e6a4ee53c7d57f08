/*
 * Keeps SOS events for each senior in the local cache and the seniors repository, loading history
 * page by page and sending acks and resolutions to the backend. Every event the backend returns
 * passes through apply or store. These upsert it and, once it is RESOLVED, drop any queued ack for
 * it and call onResolved. An ack that fails with a transient error is saved in the settings
 * markers and scheduleFlush is called. flushPendingAcks later replays the saved acks one by one
 * under a mutex.
 */
package app.aldebex.family.data.repo

import app.aldebex.family.core.Clock
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.family.data.settings.InMemorySettingsStore
import app.aldebex.family.data.settings.PendingSosAck
import app.aldebex.family.data.settings.SettingsStore
import app.aldebex.model.AckSosRequest
import app.aldebex.model.Page
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SosEvent
import app.aldebex.model.SosOutcome
import app.aldebex.model.SosStatus
import app.aldebex.network.ApiResult
import kotlin.comparisons.compareBy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SosRepository(
    private val backend: FamilyBackend,
    private val cache: FamilyCache,
    private val seniors: SeniorsRepository,
    private val onResolved: suspend (sosId: String) -> Unit = {},
    private val settings: SettingsStore = InMemorySettingsStore(),
    private val clock: Clock = Clock.System,
    private val scheduleFlush: () -> Unit = {},
) {
    private val pages = PageCursors()
    private val flushing = Mutex()
    // Ids of SOS events that have an ack waiting in the queue, emitted only when that set changes.
    val queuedAcks: Flow<Set<String>> =
        settings.markers.map { it.pendingSosAcks.map { p -> p.sosId }.toSet() }.distinctUntilChanged()

    fun history(seniorId: String): Flow<List<SosEvent>> = cache.sos(seniorId)

    fun sos(seniorId: String, sosId: String): Flow<SosEvent?> =
        combine(cache.sos(seniorId), seniors.senior(seniorId)) { history, senior ->
            // из истории и из сводки берём тот, что дальше по статусу, затем по числу acks
            val candidates = buildList {
                history.firstOrNull { it.id == sosId }?.let(::add)
                senior?.status?.activeSos?.takeIf { it.id == sosId }?.let(::add)
            }
            // If only one source has the event, that copy is returned; if neither has it, the
            // result is null.
            candidates.maxWithOrNull(compareBy({ it.status.ordinal }, { it.acks.size }))
        }.distinctUntilChanged()

    // Fetches the newest PAGE events. Only a success is cached and updates the paging state, and
    // any other result is returned without touching the cache.
    suspend fun refreshHistory(seniorId: String): ApiResult<Page<SosEvent>> {
        val result = backend.sosHistory(seniorId, limit = PAGE)
        if (result is ApiResult.Success) {
            store(result.value.items)
            pages.onFirstPage(seniorId, result.value.nextCursor)
        }
        return result
    }

    /** Returns an empty page when there is nothing older to load. */
    suspend fun loadMoreHistory(seniorId: String): ApiResult<Page<SosEvent>> {
        // Returns an empty success page without calling the backend when the paging state for this
        // senior allows no further load now.
        if (!pages.canLoadMoreNow(seniorId)) return ApiResult.Success(Page(emptyList()))
        // With no cursor stored, the first page is loaded instead.
        val cursor = pages.cursor(seniorId) ?: return refreshHistory(seniorId)
        val result = backend.sosHistory(seniorId, cursor = cursor, limit = PAGE)
        if (result is ApiResult.Success) {
            store(result.value.items)
            pages.onOlderPage(seniorId, result.value.nextCursor)
        }
        return result
    }

    fun canLoadMore(seniorId: String): Flow<Boolean> = pages.canLoadMore(seniorId)

    suspend fun ack(seniorId: String, sosId: String, message: String): ApiResult<SosEvent> =
        backend.ackSos(seniorId, sosId, AckSosRequest(message)).also { stored ->
            if (stored is ApiResult.Success) apply(stored.value)
        }

    /* ---- очередь ack'ов ---- */

    suspend fun ackOrQueue(seniorId: String, sosId: String, message: String): AckResult {
        val r = ack(seniorId, sosId, message)
        if (r is ApiResult.Success) {
            dequeue(sosId)
            return AckResult.Sent(r.value)
        }
        // Transient means a network error, HTTP 408 or 429, or any status of 500 and above: a 503
        // is queued, while a 404 comes back as Refused. A second call for the same SOS keeps the
        // first queued message. With MAX_QUEUED (20) entries already queued, a 21st pushes out the
        // oldest.
        if (isTransient(r)) {
            // один ack на SOS; очередь ограничена последними MAX_QUEUED
            settings.updateMarkers { m ->
                if (m.pendingSosAcks.any { it.sosId == sosId }) m
                else m.copy(
                    pendingSosAcks = (m.pendingSosAcks + PendingSosAck(seniorId, sosId, message, clock.now()))
                        .takeLast(MAX_QUEUED),
                )
            }
            scheduleFlush()
            return AckResult.Queued
        }
        return AckResult.Refused(r)
    }

    /** Returns false if some acks are still queued because of transient errors. */
    suspend fun flushPendingAcks(): Boolean = flushing.withLock {
        // Iterates a snapshot of the queue read at the start, so acks queued during the loop wait
        // for the next flush. The mutex makes overlapping calls run one after another, so a later
        // run sees the earlier run's removals.
        var allDone = true
        for (pending in settings.currentMarkers().pendingSosAcks) {
            val result = backend.ackSos(pending.seniorId, pending.sosId, AckSosRequest(pending.message))
            when {
                result is ApiResult.Success -> {
                    dequeue(pending.sosId)
                    apply(result.value)
                }
                // The entry stays queued and the result becomes false.
                isTransient(result) -> allDone = false
                else -> {
                    // отказ сервера: ack выбрасываем и перечитываем историю
                    dequeue(pending.sosId)
                    refreshHistory(pending.seniorId)
                }
            }
        }
        allDone
    }

    private fun isTransient(result: ApiResult<*>): Boolean =
        result is ApiResult.NetworkError ||
            result is ApiResult.Failure && (result.status >= 500 || result.status == 429 || result.status == 408)

    private suspend fun dequeue(sosId: String) {
        // Skips the write when the id is not queued, so the markers are left unchanged.
        if (settings.currentMarkers().pendingSosAcks.none { it.sosId == sosId }) return
        settings.updateMarkers { m -> m.copy(pendingSosAcks = m.pendingSosAcks.filter { it.sosId != sosId }) }
    }

    private suspend fun settle(sosId: String) {
        dequeue(sosId)
        onResolved(sosId)
    }

    /* ---- резолв SOS ---- */

    suspend fun resolve(seniorId: String, sosId: String, outcome: SosOutcome, note: String? = null): ApiResult<SosEvent> =
        backend.resolveSos(seniorId, sosId, ResolveSosRequest(outcome, note)).also { stored ->
            if (stored is ApiResult.Success) apply(stored.value)
        }

    /* ---- кэш ---- */

    suspend fun apply(sos: SosEvent) {
        // The cache is updated before the seniors repository, and settle runs only after both
        // updates finish.
        cache.upsertSos(sos)
        seniors.applySos(sos)
        // закрытый SOS снимается с очереди ack'ов, и о нём сообщается onResolved
        if (sos.status == SosStatus.RESOLVED) settle(sos.id)
    }

    fun forget(seniorId: String) = pages.reset(seniorId)
    fun forgetAll() = pages.resetAll()

    private suspend fun store(items: List<SosEvent>) {
        // Upserts the whole page first, then settles each resolved event in list order.
        cache.upsertSosList(items)
        // закрытые по истории SOS тоже закрываем локально
        items.filter { it.status == SosStatus.RESOLVED }.forEach { settle(it.id) }
    }

    companion object {
        const val PAGE = 50
        private const val MAX_QUEUED = 20

        /**
         * Any status other than RESOLVED counts as open.
         */
        fun isOpen(sos: SosEvent): Boolean = sos.status != SosStatus.RESOLVED
    }
}
