package app.aldebex.family.care

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.aldebex.family.core.SavedDraft
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.ConfigChange
import app.aldebex.model.ModuleId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Lets the care circle switch modules of the senior's blueprint on or off.
 *
 * Each toggle flips a module's desired state against the senior's current blueprint. The flips and the note are kept in the
 * saved state until they are proposed.
 */
class ModulesViewModel(
    seniorId: String,
    seniors: SeniorsRepository,
    care: CareRepository,
    private val saved: SavedStateHandle = SavedStateHandle(),
) : CareViewModel(seniorId, seniors, care) {

    // Desired state per module. Nothing is sent until the care circle chooses to propose.
    private val store = SavedDraft(saved, "flips", MapSerializer(ModuleId.serializer(), Boolean.serializer()))
    /**
     * Restores unsent flips after the process is recreated. With nothing saved, it starts with no
     * flips.
     */
    private val flipped = MutableStateFlow(store.restore().orEmpty())

    // The module set as the care circle sees it right now: the configuration's own set with the unsent flips laid over it.
    // This is null until a configuration with a blueprint is known.
    val wanted = combine(care.config(seniorId), flipped) { cfg, flips ->
        val current = cfg?.blueprint?.modules ?: return@combine null
        // A flip overrides blueprint membership; unflipped modules keep their blueprint state.
        // Filtering the enum entries yields them in declaration order.
        ModuleId.entries.filter { flips[it] ?: (it in current) }.toSet()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Set while a send is running, so the same changes are not proposed twice.
    val sending = MutableStateFlow(false)

    fun toggle(module: ModuleId, on: Boolean) {
        // A later toggle of the same module replaces the earlier one. Toggling back to the
        // blueprint's state leaves an entry that changes() ignores.
        flipped.update { it + (module to on) }
        store.save(flipped.value)
    }

    // The message the care circle writes alongside the changes, kept in the saved state.
    val note = saved.getStateFlow(NOTE, "")

    fun setNote(text: String) {
        // Longer text is cut to 140 characters, not rejected.
        saved[NOTE] = text.take(FormState.NOTE_MAX)
    }

    // Whether there is anything to offer: a non-blank note or at least one change.
    val dirty = combine(care.config(seniorId), flipped, note) { cfg, flips, msg ->
        if (msg.isNotBlank()) true else changes(cfg?.blueprint?.modules, flips).isNotEmpty()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * No blueprint yields no changes. Flips equal to the blueprint are dropped: blueprint {A} with
     * flips {A=true, B=true} gives only ModuleSet(B, true).
     */
    private fun changes(current: Set<ModuleId>?, flips: Map<ModuleId, Boolean>): List<ConfigChange> {
        val now = current ?: return emptyList()
        return ModuleId.entries.mapNotNull { m ->
            val want = flips[m] ?: return@mapNotNull null
            if (want != (m in now)) ConfigChange.ModuleSet(m, want) else null
        }
    }

    /** The changes the care circle has lined up against what the senior's blueprint actually holds. */
    fun changes(): List<ConfigChange> = changes(base.value.config?.blueprint?.modules, flipped.value)

    /** Proposes the lined-up changes to the senior together with the note. */
    fun send(note: String = this@ModulesViewModel.note.value) {
        val changes = changes()
        // Returns without sending unless at least one module differs, even when a note is written.
        if (changes.isEmpty() || sending.value) return
        // Set before launching, so a second call arriving first returns at the guard above.
        sending.value = true
        viewModelScope.launch {
            // On failure the flips and note stay in place for another attempt.
            if (propose(changes, note)) {
                store.clear()
                saved[NOTE] = ""
                flipped.value = emptyMap()
            }
            // Reset whether or not the proposal succeeded.
            sending.value = false
        }
    }

    private companion object {
        const val NOTE = "note"
    }
}
