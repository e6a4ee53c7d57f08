package app.aldebex.engine.voice

import kotlinx.serialization.Serializable

/** Why a command needs another turn before it can be acted on. */
@Serializable
enum class ClarificationKind {
    NOT_HEARD, NOT_UNDERSTOOD, WHO, WHAT_MESSAGE, WHEN, CONTACT_NOT_FOUND, WHICH_APP, WHICH_CONTACT,
}

/** A question to ask back, with the [candidates] to choose from when there are several. */
@Serializable
data class Clarification(
    val kind: ClarificationKind,
    val prompt: String,
    val candidates: List<Candidate> = emptyList(),
)
