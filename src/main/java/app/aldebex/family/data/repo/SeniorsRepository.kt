package app.aldebex.family.data.repo

import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.family.data.settings.SettingsStore
import app.aldebex.model.Link
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationSummary
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosEvent
import app.aldebex.model.SosStatus
import app.aldebex.model.StatusSummary
import app.aldebex.network.ApiResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 가족에 연결된 부모([SeniorSummary])를 관리하는 저장소.
 *
 * - 부모 목록은 [cache]에 담고, 설정에서 숨긴 연결은 [all]에서 뺀다.
 * - [active], [pending], [revoked]는 [all]을 연결 상태별로 나눈 목록이다. [selected]는
 *   [active] 중 선택된 부모(없으면 첫 번째)다.
 * - 캐시를 고치는 경로는 [mutex]로 서로 직렬화한다.
 */
class SeniorsRepository(
    private val backend: FamilyBackend,
    private val cache: FamilyCache,
    internal val settings: SettingsStore,
    /** 데이터 접근이 줄어든 부모의 아이디를 받아 로컬 정리를 하는 콜백. */
    private val onAccessReduced: suspend (String) -> Unit = { },
) {
    companion object {
        /** 거절되었거나 해제된 연결인지. */
        fun isEnded(link: Link): Boolean =
            link.status == LinkStatus.REJECTED || link.status == LinkStatus.REVOKED
    }

    /** 캐시 읽기·쓰기와 로컬 정리를 직렬화하는 락. */
    private val mutex = Mutex()

    /** 전체 부모 목록. 설정에서 숨긴 연결은 제외한다. */
    val all: Flow<List<SeniorSummary>> =
        combine(cache.seniors(), settings.settings.map { it.hiddenLinks }.distinctUntilChanged()) {
            rows, hidden -> rows.filter { it.link.id !in hidden }
        }

    /** 연결된(ACTIVE) 부모 목록. */
    val active: Flow<List<SeniorSummary>> =
        all.map { list -> list.filter { it.link.status == LinkStatus.ACTIVE } }.distinctUntilChanged()

    /** 승인 대기 중(PENDING)인 부모 목록. */
    val pending: Flow<List<SeniorSummary>> =
        all.map { list -> list.filter { it.link.status == LinkStatus.PENDING } }.distinctUntilChanged()

    /** 거절되었거나 해제된 연결(REJECTED/REVOKED)의 부모 목록. */
    val revoked: Flow<List<SeniorSummary>> =
        all.map { list -> list.filter { it.link.status == LinkStatus.REJECTED || it.link.status == LinkStatus.REVOKED } }
            .distinctUntilChanged()

    /** 선택된 부모의 요약. 선택이 없거나 [active]에 없으면 목록 첫 번째로 간다. */
    val selected: Flow<SeniorSummary?> =
        combine(active, settings.settings.map { it.selectedSeniorId }.distinctUntilChanged()) { seniors, selectedId ->
            seniors.find { it.seniorId == selectedId } ?: seniors.firstOrNull()
        }.distinctUntilChanged()

    /** 마지막 [refresh] 완료 시각(ms) — 아직 동기화한 적이 없으면 `null`. */
    private val _lastRefresh = MutableStateFlow<Long?>(null)
    val lastRefresh: StateFlow<Long?> = _lastRefresh.asStateFlow()

    /** 부모의 로컬 캐시를 지우고 [onAccessReduced]에 알린다. */
    private suspend fun dropCachedOf(seniorId: String) {
        // The cache is cleared before the callback runs, so the callback sees the senior's data
        // already gone.
        cache.clearSenior(seniorId)
        onAccessReduced(seniorId)
    }

    /** 지정한 부모 하나를 구독한다. */
    fun senior(seniorId: String): Flow<SeniorSummary?> =
        all.map { list -> list.find { it.seniorId == seniorId } }.distinctUntilChanged()

    suspend fun snapshot(): List<SeniorSummary> = cache.seniorsNow()

    /**
     * 백엔드에서 부모 목록을 다시 받아 캐시를 교체한다(LEFT 연결은 제외).
     * 교체 전 ACTIVE였던 부모가 응답에서 사라졌거나 접근 범위가 줄었으면 그 부모의 로컬 사본을 지운다.
     */
    suspend fun refresh(now: Long = System.currentTimeMillis()): ApiResult<List<SeniorSummary>> {
        val result = backend.seniors()
        if (result !is ApiResult.Success) return result
        val list = result.value
        // The backend call runs before taking the lock, so a slow request never blocks edits; the
        // lock covers only the read-replace-compare on the cache.
        mutex.withLock {
            val before = cache.seniorsNow()
            // LEFT rows are kept out of the cache, but `fresh` is built from the full list. A
            // senior returned as LEFT therefore still counts as present, and is dropped only if
            // `narrowed` says so.
            cache.replaceSeniors(list.filter { it.link.status != LinkStatus.LEFT })
            val fresh = list.associateBy { it.seniorId }
            // Only seniors that were ACTIVE before the replace are checked. Pending or ended ones
            // never trigger local cleanup here.
            before.filter { it.link.status == LinkStatus.ACTIVE }.forEach { old ->
                val current = fresh[old.seniorId]
                if (current == null || AccessChange.narrowed(old, current, now)) {
                    dropCachedOf(old.seniorId)
                }
            }
        }
        // This is reached only on success. A failed fetch returns early and leaves the previous
        // timestamp.
        _lastRefresh.value = now
        return result
    }

    /** 부모의 현재 상태를 다시 받아, 성공하면 캐시에 반영한다. */
    suspend fun refreshStatus(seniorId: String): ApiResult<StatusSummary> {
        val result = backend.status(seniorId)
        if (result is ApiResult.Success) applyStatus(result.value)
        return result
    }

    /** 선택된 부모를 바꾼다. */
    suspend fun select(seniorId: String) =
        settings.update { it.copy(selectedSeniorId = seniorId) }

    /**
     * [seniorId]의 캐시 사본을 [block]으로 락 안에서 고쳐 쓴다(null이면 제거).
     * (캐시에 있던 부모인지, 접근 범위가 줄었는지)를 돌려준다.
     */
    private suspend fun edit(seniorId: String, block: (SeniorSummary) -> SeniorSummary?): Pair<Boolean, Boolean> =
        mutex.withLock {
            // For an unknown senior, `block` never runs and the result is (false, false). `edit`
            // cannot add a missing entry.
            val existing = cache.seniorsNow().find { it.seniorId == seniorId } ?: return@withLock false to false
            val updated = block(existing)
            if (updated == null) cache.removeSenior(seniorId)
            else if (updated != existing) cache.upsertSenior(updated)
            // Removing the entry always counts as reduced access. The narrowing check uses the
            // current time.
            val reduced = updated == null || AccessChange.narrowed(existing, updated, System.currentTimeMillis())
            if (reduced) dropCachedOf(seniorId)
            true to reduced
        }

    /** [edit]을 적용하고, 접근 범위가 줄었으면 백엔드에서 목록을 다시 받는다. */
    private suspend fun change(seniorId: String, block: (SeniorSummary) -> SeniorSummary?) {
        val (_, reduced) = edit(seniorId, block)
        // `refresh` runs after `edit` has released the lock. The coroutine `Mutex` is not
        // reentrant, so calling it inside the lock would hang.
        if (reduced) refresh()
    }

    /** 부모의 상태 요약을 교체한다. */
    suspend fun applyStatus(status: StatusSummary) = change(status.seniorId) { it.copy(status = status) }

    /**
     * 받은 [link] 변경을 캐시에 반영한다. LEFT면 부모를 지우고, ACTIVE가 아니면 상태 요약도 비운다.
     * 아는 부모이고 접근 범위가 줄지 않았으며 ACTIVE가 아닐 때만 다시 받지 않는다.
     */
    suspend fun applyLink(link: Link) {
        val (cached, reduced) = edit(link.seniorId) { s ->
            when (link.status) {
                LinkStatus.LEFT -> null
                LinkStatus.ACTIVE -> s.copy(link = link)
                else -> s.copy(link = link, status = null)
            }
        }
        // A senior missing from the cache, reduced access, or a newly ACTIVE link all need a full
        // refresh, because `edit` only patches existing rows.
        if (cached && !reduced && link.status != LinkStatus.ACTIVE) return
        refresh()
    }

    /** 상태 요약의 위치를 교체한다(상태가 없으면 그대로 둔다). */
    suspend fun applyLocation(seniorId: String, location: LocationSummary) =
        change(seniorId) { s -> s.status?.let { s.copy(status = it.copy(location = location)) } ?: s }

    /** 위치 [fix]가 캐시의 마지막 위치보다 새롭거나 같으면 [zoneName]과 함께 저장한다. */
    suspend fun applyFix(seniorId: String, fix: LocationFix, zoneName: String? = null) =
        change(seniorId) { s ->
            val st = s.status ?: return@change s
            // Without a status or location summary the fix is discarded.
            val loc = st.location ?: return@change s
            // A missing last fix counts as 0. Equal timestamps overwrite, so a repeated fix still
            // updates `zoneName`.
            if ((loc.lastFix?.at ?: 0L) <= fix.at) {
                s.copy(status = st.copy(location = loc.copy(lastFix = fix, zoneName = zoneName)))
            } else s
        }

    /**
     * 경보([sos])를 상태 요약에 반영한다. 해제된 경보는 같은 아이디의 활성 경보만 지우고,
     * 그 밖의 경보는 활성 경보로 둔다.
     */
    suspend fun applySos(sos: SosEvent) = change(sos.seniorId) { s ->
        val st = s.status ?: return@change s
        val activeSos = if (sos.status == SosStatus.RESOLVED) {
            // Resolving a different alarm id keeps the current active alarm. Only the same id
            // clears it to null.
            st.activeSos?.takeIf { it.id != sos.id }
        } else {
            sos
        }
        s.copy(status = st.copy(activeSos = activeSos))
    }

    // ─── 페어링(부모 초대 코드) ────────────────────────────────────────────────────────────────

    /** 초대 [code]로 새 연결을 요청하고, 성공하면 부모 목록을 다시 받는다. */
    suspend fun claim(code: String, relationLabel: String, note: String?): ApiResult<Link> {
        val request = LinkClaimRequest(
            code = code,
            relationLabel = relationLabel.trim(),
            note = note?.trim()?.takeIf { it.isNotEmpty() },
        )
        val result = backend.claimLink(request)
        if (result is ApiResult.Success) refresh()
        return result
    }

    /**
     * [link] 연결을 끊고 부모 캐시도 비운다.
     * 이미 끝난 연결은 설정에서 숨긴 뒤 끊기를 요청하고, 요청 결과와 상관없이 성공을 돌려준다.
     */
    suspend fun leave(link: Link): ApiResult<Unit> {
        if (isEnded(link)) {
            // The link is hidden first, so it leaves every list even if the backend call fails.
            settings.update { it.copy(hiddenLinks = it.hiddenLinks + link.id) }
            val revoke = backend.leaveLink(link.id)
            // On this path the cache row goes only on success, and `onAccessReduced` is not
            // called.
            if (revoke is ApiResult.Success) mutex.withLock { cache.removeSenior(link.seniorId) }
            return ApiResult.Success(Unit)
        }
        val result = backend.leaveLink(link.id)
        if (result !is ApiResult.Success) return result
        mutex.withLock {
            cache.removeSenior(link.seniorId)
            // An ACTIVE link that is left also clears local copies and notifies `onAccessReduced`.
            dropCachedOf(link.seniorId)
        }
        return result
    }

    /** 설정에 저장된 부모의 전화번호를 구독한다. */
    fun phoneOf(seniorId: String): Flow<String?> =
        settings.settings.map { it.seniorPhones[seniorId] }.distinctUntilChanged()

    /** 부모의 전화번호를 저장한다 — 빈 값이면 저장된 번호를 지운다. */
    suspend fun setPhone(seniorId: String, phone: String?) =
        settings.update {
            it.copy(
                seniorPhones = if (phone.isNullOrBlank()) it.seniorPhones - seniorId
                               else it.seniorPhones + (seniorId to phone),
            )
        }
}
