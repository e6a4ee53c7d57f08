/*
 * Edits one medication plan for a senior, either a new plan (planId null) or an existing one, and
 * submits it as a proposed config change. The draft, note, dirty flag and saved baseline all come
 * from a FormState that restores through SavedStateHandle. For an existing plan, init keeps the
 * form following that plan in the care config whenever the config emits. uploadPhoto puts an
 * uploaded photo's media id into the draft. save sends the draft through the inherited propose and
 * marks the form sent only when the proposal goes through.
 */
package app.aldebex.family.care

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.aldebex.family.core.Problems
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.MediaRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.family.media.PreparedPhoto
import app.aldebex.model.ConfigChange
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaPurpose
import app.aldebex.network.ApiResult
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull

class MedEditViewModel(
    seniorId: String,
    private val planId: String?,  // null→新規
    seniors: SeniorsRepository,
    care: CareRepository,
    private val media: MediaRepository,
    saved: SavedStateHandle = SavedStateHandle(),
) : CareViewModel(seniorId, seniors, care) {

    /**
     * 編集中の下書きはここで一元管理する。
     * 復元は [FormState] が担う（SavedStateHandle を使う）。
     */
    private val form = FormState(saved, MedDraft.serializer(), viewModelScope) { restored ->
        // 編集対象の id、なければ復元された下書きの id、それもなければ新規の id を採る。
        MedDraft(planId ?: restored?.id ?: UUID.randomUUID().toString())
    }
    val draft: StateFlow<MedDraft> = form.draft
    val note: StateFlow<String> = form.note
    val dirty: StateFlow<Boolean> = form.dirty

    /**
     * True from the start of a submission until propose returns; save reads it to refuse a second
     * submission while one is in flight.
     */
    val saving = MutableStateFlow(false)
    /**
     * Set before the coroutine starts, so the UI sees the upload at once; cleared after both
     * success and failure results.
     */
    val uploading = MutableStateFlow(false)

    /** [planId] は新規で null。 */
    val isNew: Boolean = planId == null

    /** 同じ下書きの保存済み形。 */
    val stored: StateFlow<MedDraft> = form.baseline

    /** 下書きが保存済みの形と異なるか（[FormState.changes]）。 */
    val changed: StateFlow<Boolean> = form.changes(viewModelScope, isNew, MedDraft::toPlan)

    init {
        // 編集対象（新規でない）は設定が読み込まれ次第その plan へ追随させる。
        if (planId != null) viewModelScope.launch {
            // filterNotNull skips emissions before the config has loaded; the plan is looked up
            // again on each emission, and an emission without it leaves the draft untouched.
            care.config(seniorId).filterNotNull().collect { c ->
                val p = (c.medications ?: emptyList()).firstOrNull { it.id == planId } ?: return@collect
                form.follow(MedDraft.of(p))
            }
        }
    }

    fun edit(block: MedDraft.() -> MedDraft) = form.edit(block)
    fun setNote(text: String) = form.setNote(text)

    /**
     * 服薬要件に出す写真（= [MediaPurpose.MEDICATION_PHOTO]）を上げ、そのIDを下書きに載せる。
     * 失敗したら理由をイベントとして流す。
     */
    fun uploadPhoto(photo: PreparedPhoto) {
        uploading.value = true
        viewModelScope.launch {
            when (
                val up = media.upload(
                    seniorId, MediaKind.PHOTO, MediaPurpose.MEDICATION_PHOTO,
                    "image/jpeg", photo.jpeg,
                    photo.width, photo.height,
                )
            ) {
                is ApiResult.Success -> edit { copy(photoMediaId = up.value.id) }
                else -> _events.send(CareEvent.Message(Problems.text(up, base.value.name)))
            }
            uploading.value = false
        }
    }

    /**
     * 保存＝提案の提出。無変更・不正・送信中は何もしない。
     * 提案が通れば [FormState.sent] で下書きを送信済みにする。
     */
    fun save(note: String = form.note.value) {
        val d = draft.value
        // For example, a valid but unchanged draft returns here without touching saving, so
        // nothing is proposed.
        if (!d.valid || saving.value || !changed.value) return
        saving.value = true
        viewModelScope.launch {
            val sent = propose(listOf(ConfigChange.MedicationUpsert(d.toPlan())), note)
            // When the proposal fails, the draft stays unsent so the user can retry.
            if (sent) form.sent()
            saving.value = false
        }
    }
}
