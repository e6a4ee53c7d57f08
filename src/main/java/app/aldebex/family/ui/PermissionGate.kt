package app.aldebex.family.ui

/**
 * Judges a permission request's answer from the grant, the rationale before and
 * after the request, and how long the launcher took to return.
 *
 * A launcher that returns without a grant and without a rationale either way
 * cannot say why: a dialog that was refused takes a while to answer, while one
 * that never showed returns within `NO_DIALOG_MS`.
 */
internal object PermissionGate {

    /** The answer to give, from what the launcher did and how long it took. */
    fun answer(
        granted: Boolean,
        rationaleBefore: Boolean,
        rationaleAfter: Boolean,
        elapsedMs: Long,
    ): PermissionAnswer = when {
        granted -> PermissionAnswer.GRANTED
        // This is checked before the earlier rationale, so a rationale offered both before and
        // after stays denied.
        rationaleAfter -> PermissionAnswer.DENIED
        // A rationale offered before asking but gone afterwards means Android stopped showing the
        // dialog.
        rationaleBefore -> PermissionAnswer.BLOCKED
        // With neither rationale, only time decides: 599 ms counts as swallowed, 600 ms as denied.
        elapsedMs < NO_DIALOG_MS -> PermissionAnswer.SWALLOWED
        else -> PermissionAnswer.DENIED
    }

    /**
     * How long the launcher may take, with no rationale before or after, before
     * the dialog counts as shown. Anything quicker counts as swallowed.
     */
    const val NO_DIALOG_MS = 600L
}
