package app.aldebex.family.gift

import app.aldebex.family.core.UiText
import kotlinx.serialization.Serializable

/** The gift wizard's steps, in order. */
@Serializable
enum class GiftStep { ADDRESS, CONTACTS, EMERGENCY, EXTRAS, REVIEW }

/** What the gift wizard shows: the step, the draft, and a failure or the step's problems once asked for. */
data class GiftUiState(
    val step: GiftStep = GiftStep.ADDRESS,
    val draft: GiftDraft = GiftDraft(),
    val error: UiText? = null,
    val loading: Boolean = false,
    val showProblems: Boolean = false,
) {
    /** What still blocks the current step. */
    val problems: List<GiftProblem> get() = draft.problems(step)
}
