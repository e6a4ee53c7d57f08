/*
 * Backs the screen that adds or edits one contact of a senior, keeping the user's draft in a
 * FormState that survives in the SavedStateHandle. On start it follows the senior's config flow,
 * loading the existing contact when editing or giving a new contact the next free order. A photo
 * upload stores the returned media id in the draft. Saving checks the change locally with
 * ConfigApplier, then proposes it, while the saving and uploading flags let the UI show progress.
 */
package app.aldebex.family.care

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.blueprint.ChangeViolation
import app.aldebex.engine.blueprint.ConfigApplier
import app.aldebex.engine.blueprint.ViolationCode
import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.MediaRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.family.media.PreparedPhoto
import app.aldebex.model.ConfigChange
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaPurpose
import app.aldebex.network.ApiResult
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Add or edit one contact. A contact is one row, saved as one proposed
 * [ConfigChange.ContactUpsert].
 */
class ContactEditViewModel(
    seniorId: String,
    private val contactId: String?,
    seniors: SeniorsRepository,
    care: CareRepository,
    private val media: MediaRepository,
    saved: SavedStateHandle = SavedStateHandle(),
) : CareViewModel(seniorId, seniors, care) {

    /**
     * The id comes from contactId when editing, else from restored saved state, else a fresh UUID,
     * so a new contact keeps one id across process restarts.
     */
    private val form = FormState(saved, ContactDraft.serializer(), viewModelScope) { restored ->
        ContactDraft(id = contactId ?: restored?.id ?: UUID.randomUUID().toString())
    }
    val draft: StateFlow<ContactDraft> = form.draft
    val note = form.note
    val dirty = form.dirty

    val saving = MutableStateFlow(false)
    val uploading = MutableStateFlow(false)
    val isNew = contactId == null

    /** Whether the draft differs from the saved contact. */
    val changed = form.changes(viewModelScope, isNew) { draft -> draft.toContact() }

    init {
        viewModelScope.launch {
            care.config(seniorId).filterNotNull().collect { config ->
                val existing = config.contacts.orEmpty().find { it.id == contactId }
                // One past the highest existing order; orders 0 and 2 give 3, and no contacts give
                // -1 + 1 = 0.
                val nextOrder = (config.contacts.orEmpty().maxOfOrNull { it.order } ?: -1) + 1
                val incoming = existing?.let(ContactDraft::of)
                    ?: if (form.touched) {
                        form.edit { copy(order = nextOrder) }
                        ContactDraft(id = form.draft.value.id, order = nextOrder)
                    } else {
                        form.draft.value.copy(order = nextOrder)
                    }
                form.follow(incoming)
            }
        }
    }

    fun edit(block: (ContactDraft) -> ContactDraft) = form.edit(block)
    fun setNote(text: String) = form.setNote(text)

    /** Upload a prepared photo and wire the returned media id into the draft. */
    fun uploadPhoto(photo: PreparedPhoto) {
        uploading.value = true
        viewModelScope.launch {
            val result = media.upload(
                seniorId = seniorId,
                kind = MediaKind.PHOTO,
                purpose = MediaPurpose.CONTACT_PHOTO,
                mimeType = "image/jpeg",
                bytes = photo.jpeg,
                widthPx = photo.width,
                heightPx = photo.height,
            )
            // On success only the photo id is replaced; the rest of the draft is untouched.
            if (result is ApiResult.Success) {
                edit { it.copy(photoMediaId = result.value.id) }
            } else {
                // Failures become a message built from the result and the senior's name.
                _events.send(CareEvent.Message(Problems.text(result, base.value.name)))
            }
            // Cleared on both branches so the upload indicator never sticks.
            uploading.value = false
        }
    }

    /** Validate locally, then propose the change. */
    fun save(note: String = form.note.value) {
        val currentDraft = draft.value
        // Does nothing if the draft is invalid, a save is already running, or nothing differs from
        // the saved contact.
        if (!currentDraft.valid || saving.value || !changed.value) return

        val proposedContactChange = ConfigChange.ContactUpsert(currentDraft.toContact())
        val configuredBase = base.value
        // Without a loaded config there is nothing to check against, so the list is empty and the
        // change goes straight to propose.
        val localViolations = configuredBase.config?.let { config ->
            ConfigApplier.validate(config.asConfig(), listOf(proposedContactChange))
        }.orEmpty()
        // Set before launching so a second tap is caught by the guard above.
        saving.value = true
        viewModelScope.launch {
            if (localViolations.isNotEmpty()) {
                _events.send(
                    CareEvent.Message(localViolations.contactSaveError()),
                )
                saving.value = false
                return@launch
            }

            val recommended = propose(
                changes = listOf(proposedContactChange),
                note = note,
            )
            // The form is marked sent only when propose returns true; otherwise the draft stays
            // for another try.
            if (recommended) form.sent()
            saving.value = false
        }
    }

    private fun List<ChangeViolation>.contactSaveError(): UiText {
        // A last-emergency-contact violation gets its own message; any other violation gets the
        // generic unsafe-change text.
        val message = if (
            any { violation -> violation.code == ViolationCode.LAST_EMERGENCY_CONTACT }
        ) {
            R.string.contacts_last_emergency
        } else {
            R.string.error_unsafe_change
        }
        return UiText.res(message)
    }

}
