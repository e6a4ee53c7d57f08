package app.aldebex.family.care

import androidx.lifecycle.SavedStateHandle
import app.aldebex.family.core.SavedDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer

/**
 * The draft, the baseline it is compared against, and an optional note. Everything on a care
 * screen edits the draft; the draft is kept in the [SavedStateHandle] under `draft`, so it
 * survives process death.
 */
class FormState<D : Any>(
    private val saved: SavedStateHandle,
    serializer: KSerializer<D>,
    scope: CoroutineScope,
    fresh: (D?) -> D,
) {

    private val store = SavedDraft(saved, "draft", serializer)

    /**
     * Restored first so that both the baseline and the draft can start from a draft that survived
     * process death.
     */
    private val restored = store.restore()

    val baseline = MutableStateFlow(fresh(restored))
    /**
     * With nothing restored, the draft starts equal to the baseline, so dirty starts false.
     */
    val draft = MutableStateFlow(restored ?: baseline.value)

    /** Whether the draft has been edited, either here or before it was restored. */
    var touched: Boolean = restored != null
        private set

    val note = saved.getStateFlow(NOTE, "")

    /** True while the draft differs from the baseline, or while a note has been written. */
    val dirty = combine(draft, baseline, note) { d, b, n -> d != b || n.isNotBlank() }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** True while [item] of the draft differs from that of the baseline, and always for a new item. */
    fun <T> changes(scope: CoroutineScope, isNew: Boolean, item: (D) -> T): StateFlow<Boolean> =
        combine(draft, baseline) { d, b -> isNew || item(d) != item(b) }
            .stateIn(scope, SharingStarted.Eagerly, isNew)

    /**
     * The config's value of whatever is being edited has changed. A draft that was touched is
     * left alone; one that was not follows the config.
     */
    fun follow(fromConfig: D) {
        baseline.value = fromConfig
        // A touched draft keeps the user's edits; only the baseline moves, so dirty shows the
        // difference.
        if (!touched) draft.value = fromConfig
    }

    /** Set one field and keep the draft saved. */
    fun edit(block: D.() -> D) {
        // Set before the update, so a later follow cannot replace the edited draft.
        touched = true
        draft.update(block)
        store.save(draft.value)
    }

    /**
     * The note is cut to NOTE_MAX (140) characters before it is stored.
     */
    fun setNote(text: String) = saved.set(NOTE, text.take(NOTE_MAX))

    /** Proposed: the saved draft and note are cleared and the draft becomes the baseline. */
    fun sent() {
        store.clear()
        saved.set(NOTE, "")
        // With the draft as the baseline and the note empty, dirty turns false.
        baseline.value = draft.value
    }

    companion object {
        private const val NOTE = "note"
        const val NOTE_MAX = 140
    }
}
