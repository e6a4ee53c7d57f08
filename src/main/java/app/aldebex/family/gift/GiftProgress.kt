package app.aldebex.family.gift

import kotlinx.serialization.Serializable

/**
 * The serializable state of an in-progress gift flow: where the user is, and
 * everything they've entered so far. Missing fields fall back to the first
 * step and an empty draft.
 */
@Serializable
data class GiftProgress(
    val step: GiftStep = GiftStep.ADDRESS,
    val draft: GiftDraft = GiftDraft(),
)
