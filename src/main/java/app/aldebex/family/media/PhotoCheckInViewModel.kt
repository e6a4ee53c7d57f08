/*
 * Builds the photo check-in screen state for one senior by combining the senior record, that
 * senior's REQUEST_PHOTO commands sorted newest first, local flags, a time ticker and the
 * repository's paging flag into one StateFlow. The actions request, cancel and loadMore write to
 * the repository or to the flags, and the combined state picks up the result from there. One-shot
 * messages go out through a buffered channel. On creation the commands are refreshed, and a single
 * photo request may be sent automatically, guarded by a SavedStateHandle key so it survives
 * recreation.
 */
package app.aldebex.family.media

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.aldebex.family.R
import app.aldebex.family.core.Clock
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.core.tickerFlow
import app.aldebex.family.data.repo.CommandsRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.Command
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.GrantSet
import app.aldebex.model.Scope
import app.aldebex.network.ApiResult

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 照片申请的 ViewModel。[requestNow] 为 true 时，打开界面后会按 [asksOnOpen] 自动发起一次申请。
 */
class PhotoCheckInViewModel(
    private val seniorId: String,
    private val commands: CommandsRepository,
    seniors: SeniorsRepository,
    private val clock: Clock,
    requestNow: Boolean,
    ticks: Flow<Long> = tickerFlow(clock, 15_000L),
    private val saved: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /**
     * Local flags sit in one data class, so each change is a single copy applied through update
     * and reaches combine as one emission.
     */
    private data class Flags(
        val requesting: Boolean = false,
        val loaded: Boolean = false,
        val loadingMore: Boolean = false,
        val loadMoreFailed: Boolean = false,
    )

    private val flags = MutableStateFlow(Flags())
    private val ticker: Flow<Long> = ticks
    /**
     * A buffered channel lets send return without waiting for a collector until the buffer fills,
     * and receiveAsFlow hands each event to just one collector.
     */
    private val _events = Channel<MediaEvent>(Channel.BUFFERED)
    val events: Flow<MediaEvent> = _events.receiveAsFlow()

    /**
     * combine emits only after every source has emitted once, so initialValue covers that gap.
     * Eagerly starts collecting at construction, so state.value is already live when request reads
     * it.
     */
    val state: StateFlow<PhotoCheckInUiState> =
        combine(
            seniors.senior(seniorId),
            commands.commands(seniorId).map { all ->
                all.filter { it.type == CommandType.REQUEST_PHOTO }.sortedByDescending { it.createdAt }
            },
            flags,
            ticker,
            commands.canLoadMore(seniorId),
        ) { senior, photos, f, now, canLoadMore ->
            // 只有拿到 PHOTO_REQUEST 授权才允许申请；老人信息尚未加载时视为允许。
            val allowed = senior?.let { GrantSet(it.link.grants, now).isOn(Scope.PHOTO_REQUEST) } ?: true
            // The newest photo request becomes current and the rest become history. canLoadMore
            // stays false until the first refresh finishes.
            PhotoCheckInUiState(
                senior = senior,
                allowed = allowed,
                current = photos.firstOrNull(),
                history = photos.drop(1),
                requesting = f.requesting,
                now = now,
                canLoadMore = canLoadMore && f.loaded,
                loadingMore = f.loadingMore,
                loadMoreFailed = f.loadMoreFailed,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = PhotoCheckInUiState(now = clock.now()),
        )

    init {
        viewModelScope.launch {
            commands.refresh(seniorId)
            // loaded is set once refresh returns, whatever its outcome, because its result is not
            // checked.
            flags.update { it.copy(loaded = true) }
            // 仅在 requestNow 时打开后自动发起一次；标记保存在 SavedStateHandle 中，重建后不会重复发起。
            if (requestNow && saved.get<Boolean>(KEY_ASKED_ON_OPEN) != true) {
                // The key is stored before the decision, so even when asksOnOpen says no, a
                // recreated ViewModel does not ask again.
                saved[KEY_ASKED_ON_OPEN] = true
                // first() takes only the latest value at this moment and does not keep observing.
                val latest = commands.latest(seniorId, CommandType.REQUEST_PHOTO).first()
                if (asksOnOpen(latest, clock.now())) request()
            }
        }
    }

    fun request() {
        // This blocks a second send while the first is still in flight.
        if (flags.value.requesting) return
        // s is a snapshot, and the allowed check and the message text below both use it.
        val s = state.value
        // 当前申请仍在等应答时不再发第二条。
        if (isOpen(s.current, clock.now())) return
        // 未获授权时不发请求，改发一条说明原因的提示消息。
        if (!s.allowed) {
            viewModelScope.launch {
                val reason =
                    UiText.res(
                        R.string.qa_disabled_reason,
                        s.senior?.addressAs ?: "",
                        UiText.res(R.string.scope_photo_request),
                    )
                _events.send(MediaEvent.Message(reason))
            }
            return
        }
        // requesting is set before the launch, so a repeated call stops at the guard above.
        flags.update { it.copy(requesting = true) }
        viewModelScope.launch {
            val r = commands.send(seniorId, CommandType.REQUEST_PHOTO)
            if (r !is ApiResult.Success) {
                _events.send(MediaEvent.Message(Problems.text(r, s.senior?.addressAs)))
            }
            // The flag is cleared on success and on failure alike. On success the new command
            // reaches the UI through the commands flow, not through this code.
            flags.update { it.copy(requesting = false) }
        }
    }

    /** 取消当前那条照片申请。 */
    fun cancel() {
        // Nothing happens when there is no current request.
        val c = state.value.current ?: return
        viewModelScope.launch { commands.cancel(seniorId, c.id) }
    }

    /** 拉下一页更早的照片历史。 */
    fun loadMore() {
        // Paging waits for the first refresh and never runs two loads at once.
        if (flags.value.loadingMore || !flags.value.loaded) return
        flags.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            val r = commands.loadMore(seniorId)
            // A later successful load clears loadMoreFailed again.
            flags.update { f -> f.copy(loadingMore = false, loadMoreFailed = r !is ApiResult.Success) }
        }
    }

    companion object {
        // isOpen / stage / asksOnOpen 都基于 CommandsRepository 给出的有效状态。
        /** 该照片申请是否仍在等应答：有效状态非终态才算。 */
        fun isOpen(c: Command?, now: Long): Boolean =
            c != null && !CommandsRepository.effectiveState(c, now).isFinal

        /** 该命令当前的生命周期阶段，直接取有效状态。 */
        fun stage(c: Command, now: Long): CommandState = CommandsRepository.effectiveState(c, now)

        /** 打开时是否自动发起一次照片申请：没有上一条时发起；上一条仍在途时不发；
         *  上一条已终态时，只有它被取消或已超过 [RECENT_MS] 才发起。 */
        fun asksOnOpen(latest: Command?, now: Long): Boolean {
            if (latest == null) return true
            val state = CommandsRepository.effectiveState(latest, now)
            if (!state.isFinal) return false
            // RECENT_MS is 3,600,000 ms. If a final, non-cancelled request was updated 30 minutes
            // ago, the gap is 1,800,000, which is not greater, so the result is false. At 61
            // minutes the gap is 3,660,000, so the result is true.
            return state == CommandState.CANCELLED || now - latest.updatedAt > RECENT_MS
        }

        /** 最近一条已终态的照片申请在此时长内，打开时不再自动发起。 */
        const val RECENT_MS = 60 * 60 * 1000L

        // 本次打开是否已自动发起过一次。
        private const val KEY_ASKED_ON_OPEN = "askedOnOpen"
    }
}
