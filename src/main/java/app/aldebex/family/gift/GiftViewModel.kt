/*
 * Holds a multi-step gift setup as one StateFlow, restored from a saved draft at start and written
 * back whenever its step or draft changes. Every field setter goes through edit, which replaces
 * the draft and clears any error. next and back move one step through GiftStep's declared order.
 * next stops while there are problems, and at REVIEW it starts create instead of advancing. create
 * sends the draft once, guarded by loading, and reports success as a one-shot event or failure as
 * error text in the state.
 */
package app.aldebex.family.gift

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.aldebex.family.core.Problems
import app.aldebex.family.core.SavedDraft
import app.aldebex.family.data.repo.GiftRepository
import app.aldebex.model.AddressForm
import app.aldebex.model.SetupTemplate
import app.aldebex.model.TimeOfDay
import app.aldebex.network.ApiResult

import java.util.UUID

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the gift setup steps. Errors live in [GiftUiState.error]; the success moment is [GiftEvent.Created].
 */
class GiftViewModel(
    private val gifts: GiftRepository,
    saved: SavedStateHandle = SavedStateHandle(),
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    private val store = SavedDraft(saved, "gift", GiftProgress.serializer())
    // Only step and draft come back from the saved copy; loading, error and showProblems take
    // GiftUiState's defaults.
    private val _state = MutableStateFlow(store.restore()?.let { GiftUiState(step = it.step, draft = it.draft) } ?: GiftUiState())
    val state: StateFlow<GiftUiState> = _state.asStateFlow()

    // Buffered, so send in create can finish with no collector present until the buffer fills;
    // receiveAsFlow delivers each event to a single collector.
    private val _events = Channel<GiftEvent>(Channel.BUFFERED)
    val events: Flow<GiftEvent> = _events.receiveAsFlow()

    init {
        // Persists progress on every change; an untouched setup clears the saved copy.
        viewModelScope.launch {
            // Only step and draft are persisted, and distinctUntilChanged drops an emission equal
            // to the previous one.
            _state.map { GiftProgress(it.step, it.draft) }.distinctUntilChanged().collect { progress ->
                if (progress == GiftProgress()) store.clear() else store.save(progress)
            }
        }
    }

    // Because every edit clears error, a failed-create message disappears once the user changes
    // any field.
    private fun edit(block: (GiftDraft) -> GiftDraft) =
        _state.update { it.copy(draft = block(it.draft), error = null) }

    // Input is cut to its first 28 characters, so a 30-character name keeps 28.
    fun onAddress(v: String) = edit { it.copy(addressAs = v.take(28)) }
    fun onForm(v: app.aldebex.model.AddressForm) = edit { it.copy(form = v) }
    fun onRelation(v: String) = edit { it.copy(relation = v.take(24)) }
    fun onTemplate(v: SetupTemplate?) = edit { it.copy(template = v) }
    fun onEmergency(id: String) = edit { it.copy(emergencyId = id) }

    fun addContact(name: String, relation: String, phone: String) =
        edit { it.withContact(GiftContact(newId(), name, relation, phone)) }

    fun updateContact(contact: GiftContact) = edit { it.withContact(contact) }
    fun removeContact(id: String) = edit { it.withoutContact(id) }

    fun addMed(name: String, time: app.aldebex.model.TimeOfDay) {
        // A blank name is dropped silently, and a stored name is trimmed.
        if (name.isBlank()) return
        edit { it.copy(meds = it.meds + GiftMed(newId(), name.trim(), time)) }
    }

    fun removeMed(id: String) = edit { d -> d.copy(meds = d.meds.filterNot { it.id == id }) }

    // Returns true only when the step actually advanced; at REVIEW it starts create and returns
    // false.
    fun next(): Boolean {
        val s = _state.value
        if (s.problems.isNotEmpty()) {
            _state.update { it.copy(showProblems = true) }
            return false
        }
        if (s.step == GiftStep.REVIEW) {
            create()
            return false
        }
        // Moves by declaration order, so ordinal 1 goes to entries[2], and resets showProblems for
        // the new step.
        _state.update { it.copy(step = GiftStep.entries[s.step.ordinal + 1], showProblems = false) }
        return true
    }

    fun back(): Boolean {
        val s = _state.value
        // ADDRESS is the first step, so back returns false there.
        if (s.step == GiftStep.ADDRESS) return false
        _state.update { it.copy(step = GiftStep.entries[s.step.ordinal - 1], showProblems = false) }
        return true
    }

    /** Jumps straight to [step]. */
    fun goTo(step: GiftStep) = _state.update { it.copy(step = step, showProblems = false) }

    private fun create() {
        val draft = _state.value.draft
        // The loading check stops a second request while one is in flight.
        if (!draft.isComplete || _state.value.loading) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val request = draft.toRequest()
            when (val result = gifts.create(request)) {
                is ApiResult.Success -> {
                    // Step and draft stay unchanged after this, so the init collector does not
                    // save the cleared copy again.
                    store.clear()
                    _state.update { it.copy(loading = false) }
                    // The name is trimmed here even though the stored addressAs is not.
                    _events.send(GiftEvent.Created(result.value, draft.addressAs.trim()))
                }
                else -> _state.update {
                    it.copy(
                        loading = false,
                        error = Problems.text(result),
                    )
                }
            }
        }
    }

}
