package app.aldebex.engine.safety

/** Kind of confirmation a [ConfirmationFlow] demands. */
enum class ConfirmKind {
    /** CancelWindow: proceed unless cancelled in time. No yes/no promotion. */
    CANCEL_WINDOW,
    /** Single explicit yes. */
    EXPLICIT_YES,
    /** Two separate yes answers. */
    DOUBLE_YES,
}
