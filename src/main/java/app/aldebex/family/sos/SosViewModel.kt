package app.aldebex.family.sos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.core.Clock
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.core.tickerFlow
import app.aldebex.family.data.repo.AckResult
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.family.data.repo.SosRepository
import app.aldebex.model.FamilyUser
import app.aldebex.model.SosEvent
import app.aldebex.model.SosOutcome
import app.aldebex.model.SosStatus
import app.aldebex.network.ApiResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Acknowledges and resolves one SOS signal from a senior.
 *
 * `ack` sends the acknowledgement, or queues it on this device when it cannot be sent.
 * `resolve` closes the SOS with an outcome, acknowledging first if this member has not yet.
 */
class SosViewModel(
    private val seniorId: String,
    private val sosId: String,
    private val sos: SosRepository,
    private val seniors: SeniorsRepository,
    me: Flow<FamilyUser?>,
    private val clock: Clock,
    ticks: Flow<Long> = tickerFlow(clock, 15_000L),
) : ViewModel() {

    private val acking = MutableStateFlow(false)
    private val resolving = MutableStateFlow(false)
    private val error = MutableStateFlow<UiText?>(null)
    private val ticker: Flow<Long> = ticks

    /** Whether an ack for this SOS is queued on this device. */
    private val queued: Flow<Boolean> =
        sos.queuedAcks.map { sosId in it }.distinctUntilChanged()

    /**
     * Typed `combine` overloads take at most five flows, hence the nested triples. Eager sharing
     * keeps `state.value` current for the guards in `ack` and `resolve`.
     */
    val state: StateFlow<SosUiState> = combine(
        sos.sos(seniorId, sosId),
        seniors.senior(seniorId),
        me,
        combine(acking, resolving, error, ::Triple),
        combine(ticker, seniors.phoneOf(seniorId), queued, ::Triple),
    ) { event, senior, user, work, extras ->
        val (isAcking, isResolving, failure) = work
        val (now, phone, ackQueued) = extras
        SosUiState(
            event,
            senior,
            user,
            isAcking,
            isResolving,
            failure,
            now,
            phone,
            // Shown as queued only while the SOS is open and no ack by this member has arrived.
            ackQueued && event?.status != SosStatus.RESOLVED &&
                event?.acks?.any { it.memberId == user?.id } != true,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SosUiState(now = clock.now()))

    init {
        viewModelScope.launch {
            // Refresh the senior's status and SOS history so the screen has current data.
            seniors.refreshStatus(seniorId)
            sos.refreshHistory(seniorId)
        }
        // On every tick, retry sending acks that are queued for this SOS.
        viewModelScope.launch {
            // Reads the queue once per tick, so nothing is flushed while this SOS has no queued
            // ack.
            ticker.collect { if (queued.first()) sos.flushPendingAcks() }
        }
    }

    fun ack() {
        val current = state.value
        // Skips the request while one is in flight, when this member's ack has already arrived, or
        // when one is queued, so repeated taps never send or queue a second ack.
        if (acking.value || current.ackedByMe || current.ackQueued) return
        acking.value = true
        error.value = null
        viewModelScope.launch {
            when (val result = sos.ackOrQueue(seniorId, sosId, DEFAULT_ACK)) {
                is AckResult.Sent -> acking.value = false
                // Queued on this device; no error text is shown.
                AckResult.Queued -> acking.value = false
                is AckResult.Refused -> {
                    // An ack refused because the SOS was resolved or this member's ack already
                    // landed, for example from another device, shows no error.
                    error.value = errorUnlessSettled(result.result) { event ->
                        event.status == SosStatus.RESOLVED || state.value.me?.id in event.acks.map { it.memberId }
                    }
                    acking.value = false
                }
            }
        }
    }

    /**
     * Returns the error text for a refused action, or null when a fresh read of the history
     * shows that this SOS has already reached the state the action was meant to bring about.
     */
    private suspend fun errorUnlessSettled(result: ApiResult<*>, settled: (SosEvent) -> Boolean): UiText? {
        // A failed history fetch or an SOS missing from it counts as unsettled, so the error is
        // shown.
        val fresh = sos.refreshHistory(seniorId).getOrNull()?.items?.firstOrNull { it.id == sosId }
        return if (fresh == null || !settled(fresh)) Problems.text(result, state.value.name) else null
    }

    fun resolve(outcome: SosOutcome) {
        // Allows one resolve at a time. Every path below clears the flag, including an early
        // return.
        if (resolving.value) return
        resolving.value = true
        error.value = null
        viewModelScope.launch {
            // The ack goes through `ack`, not `ackOrQueue`, so a failed ack stops the resolve
            // instead of leaving one queued.
            if (!state.value.ackedByMe) {
                val acked = sos.ack(seniorId, sosId, DEFAULT_ACK)
                if (acked !is ApiResult.Success) {
                    // A resolved SOS clears the error and ends here; an ack by this member that
                    // already landed, for example from another device, clears it and lets the
                    // resolve go on.
                    var ackLanded = false
                    error.value = errorUnlessSettled(acked) { event ->
                        ackLanded = event.status != SosStatus.RESOLVED &&
                            state.value.me?.id in event.acks.map { it.memberId }
                        ackLanded || event.status == SosStatus.RESOLVED
                    }
                    if (!ackLanded) {
                        resolving.value = false
                        return@launch
                    }
                }
            }
            when (val result = sos.resolve(seniorId, sosId, outcome)) {
                is ApiResult.Success -> resolving.value = false
                else -> {
                    error.value = errorUnlessSettled(result) { it.status == SosStatus.RESOLVED }
                    resolving.value = false
                }
            }
        }
    }

    /** The senior's saved phone number, if any. */
    suspend fun phone(): String? = seniors.phoneOf(seniorId).first()

    fun savePhone(phone: String) = viewModelScope.launch { seniors.setPhone(seniorId, phone) }

    companion object {
        const val DEFAULT_ACK = "\u062f\u0627\u0631\u0645 \u0645\u06cc\u0627\u0645"
    }
}
