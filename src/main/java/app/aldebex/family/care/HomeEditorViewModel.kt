package app.aldebex.family.care

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import app.aldebex.engine.blueprint.ChangeDescriber
import app.aldebex.family.core.SavedDraft
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintOp
import app.aldebex.model.CaptionMode
import app.aldebex.model.ConfigChange
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.Layout
import app.aldebex.model.ThemeMode
import app.aldebex.model.TileId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeEditorViewModel(
    seniorId: String,
    seniors: SeniorsRepository,
    care: CareRepository,
    private val memberName: Flow<String>,
    private val saved: SavedStateHandle = SavedStateHandle(),
) : CareViewModel(seniorId, seniors, care) {

    data class State(
        val base: Blueprint? = null,
        val draft: HomeDraft? = null,
        val ops: List<BlueprintOp> = emptyList(),
        val preview: Blueprint? = null,
        val violations: List<String> = emptyList(),
        val sending: Boolean = false,
        val note: String = "",
    ) {
        /** Plain-language changelog of the pending edit. */
        val summary: List<String> get() = ops.mapNotNull { ChangeDescriber.describe(it) }
    }

    /**
     * The note survives process death through the SavedStateHandle, separately from the draft.
     */
    private val _state = MutableStateFlow(State(note = saved[NOTE] ?: ""))
    val state: StateFlow<State> = _state
    /**
     * Eager sharing gives a current value before any collector subscribes.
     */
    val dirty: StateFlow<Boolean> = _state
        .map { it.ops.isNotEmpty() || it.note.isNotBlank() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val store = SavedDraft(saved, DRAFT, HomeDraft.serializer())
    private var restored: HomeDraft? = store.restore()
    // True once the user has touched anything: from there a new remote base no longer replaces the draft.
    private var touched = false

    init {
        viewModelScope.launch {
            care.config(seniorId).filterNotNull().collect { cfg ->
                val bp = cfg.blueprint ?: return@collect
                val current = _state.value
                val mine = restored
                when {
                    // Process death mid-edit: reapply the saved draft against the live base.
                    mine != null -> {
                        // Clear before reapplying so the saved draft is applied against the first
                        // base only; later bases fall to the branch below.
                        restored = null
                        touched = true
                        _state.value = State(base = bp, draft = mine, preview = bp, note = current.note)
                        recompute(mine)
                    }
                    // Untouched and not sending: a fresh base snaps the base and a fresh starting draft in.
                    !touched && !current.sending && current.base != bp ->
                        _state.value = State(base = bp, draft = HomeDraft.of(bp), preview = bp, note = current.note)
                }
            }
        }
    }

    /** Recomputes the ops for a draft and previews them against the base. */
    private fun recompute(d: HomeDraft) {
        val bp = _state.value.base ?: return
        val ops = HomeEditor.ops(bp, d)
        viewModelScope.launch {
            // Suspends until memberName emits, so a later edit can come first; a result for a
            // draft that is no longer the current one is dropped.
            val (preview, violations) = HomeEditor.preview(bp, ops, memberName.first())
            _state.update { if (it.draft !== d) it else it.copy(ops = ops, preview = preview, violations = violations.map { v -> v.message }) }
        }
    }

    private fun edit(block: (HomeDraft) -> HomeDraft) {
        val d = _state.value.draft ?: return
        val next = block(d)
        touched = true
        // Persisted before the state update, so a process death right after this tap still
        // restores the edit.
        store.save(next)
        _state.update { it.copy(draft = next) }
        recompute(next)
    }

    // ---- the screen's taps ---------------------------------------------------------------------

    fun setLayout(layout: Layout) = edit { d -> val bp = _state.value.base ?: return@edit d; HomeEditor.withLayout(d, layout, bp) }
    fun toggleTile(tile: TileId) = edit { HomeEditor.toggleTile(it, tile) }
    fun setScale(scale: Float) = edit { it.copy(typeScale = scale) }
    fun setTheme(theme: ThemeMode) = edit { it.copy(theme = theme) }
    fun setHold(hold: Boolean) = edit { it.copy(hold = hold) }
    fun setConfirm(level: ConfirmLevel) = edit { it.copy(confirm = level) }
    fun setCaptions(mode: CaptionMode) = edit { it.copy(captions = mode) }
    fun setPhotoFirst(on: Boolean) = edit { it.copy(photoFirst = on) }
    fun setSpokenLabels(on: Boolean) = edit { it.copy(spokenLabels = on) }
    fun setVoiceFirst(on: Boolean) = edit { it.copy(voiceFirst = on) }
    /**
     * Clamped to 3..30 seconds, so 1 becomes 3 and 45 becomes 30.
     */
    fun setSosCountdown(s: Int) = edit { it.copy(sosCountdownS = s.coerceIn(3, 30)) }

    /** The accompanying note, clipped to 140 characters and persisted in the SavedStateHandle.
     *  It is not part of `summary`, but a non-blank note makes the editor dirty. */
    fun setNote(note: String) {
        // A 200-character note keeps its first 140 characters.
        val clipped = note.take(FormState.NOTE_MAX)
        saved[NOTE] = clipped
        _state.update { it.copy(note = clipped) }
    }

    fun reset() {
        val bp = _state.value.base ?: return
        // Clearing touched lets the next differing remote base replace the draft again.
        touched = false
        store.clear()
        _state.update { it.copy(draft = HomeDraft.of(bp), ops = emptyList(), preview = bp, violations = emptyList()) }
    }

    /** One ConfigChange wrapping the ops, proposed to the senior as a single unit. */
    fun send() {
        val s = _state.value
        // Nothing goes out when there is no change, when a rule is violated, or while a send is
        // still in flight.
        if (s.ops.isEmpty() || s.violations.isNotEmpty() || s.sending) return
        // Marking sending before launching means a second tap returns at the guard, and the config
        // collector will not swap the draft in mid-send.
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            // Uses the snapshot taken at the tap, so edits made while sending are not part of this
            // proposal.
            val ok = propose(listOf(ConfigChange.BlueprintPatchChange(s.ops)), s.note)
            if (ok) {
                val unchanged = _state.value.draft === s.draft
                if (unchanged) {
                    store.clear()
                    touched = false
                }
                saved[NOTE] = ""
                _state.update { it.copy(sending = false, ops = if (unchanged) emptyList() else it.ops, note = "") }
            } else {
                _state.update { it.copy(sending = false) }
            }
        }
    }

    private companion object {
        const val DRAFT = "draft"
        const val NOTE = "note"
    }
}
