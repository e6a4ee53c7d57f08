package app.aldebex.family.care

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.ConfigChange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Create or edit one reminder. The draft is kept in [FormState] and compared against the
 * live server value.
 */
class ReminderEditViewModel(
    seniorId: String,
    /** The reminder being edited, or null to create a new one. */
    private val reminderId: String?,
    seniors: SeniorsRepository,
    care: CareRepository,
    saved: SavedStateHandle = SavedStateHandle(),
) : CareViewModel(seniorId, seniors, care) {

    /**
     * The route id wins, then the id of a restored draft, so a new reminder keeps the same id
     * after the state is restored; a fresh UUID is drawn only when neither exists.
     */
    private val form = FormState(saved, ReminderDraft.serializer(), viewModelScope) { restored ->
        ReminderDraft(id = reminderId ?: restored?.id ?: UUID.randomUUID().toString())
    }
    val draft: StateFlow<ReminderDraft> = form.draft
    val note: StateFlow<String> = form.note
    val dirty: StateFlow<Boolean> = form.dirty
    val saving = MutableStateFlow(false)

    val isNew: Boolean = reminderId == null

    val changed: StateFlow<Boolean> = form.changes(viewModelScope, isNew) { it.toReminder() }

    init {
        // Follow the server copy of the reminder being edited.
        if (reminderId != null) {
            viewModelScope.launch {
                care.config(seniorId).filterNotNull().collect { config ->
                    val server = config.reminders.orEmpty().firstOrNull { it.id == reminderId }
                    // If the reminder is missing from the server copy, the draft is left as it is.
                    if (server != null) form.follow(ReminderDraft.of(server))
                }
            }
        }
    }

    fun edit(block: (ReminderDraft) -> ReminderDraft) { form.edit(block) }
    fun setNote(text: String) = form.setNote(text)

    /** Proposes the reminder upsert, with the optional note. */
    fun save(note: String? = form.note.value) {
        val d = draft.value
        // Invalid, unchanged, or already-saving drafts are ignored, so repeated taps send one
        // proposal.
        if (!d.valid || saving.value || !changed.value) return
        // Set before launching, so a second call made before the coroutine runs is already
        // rejected.
        saving.value = true
        viewModelScope.launch {
            // The draft is marked sent only when the proposal succeeds.
            if (propose(listOf(ConfigChange.ReminderUpsert(d.toReminder())), note)) form.sent()
            saving.value = false
        }
    }
}
