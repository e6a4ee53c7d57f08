package app.aldebex.family.ui

/** The four ways asking ends. */
enum class PermissionAnswer {
    /** The grant took hold. */
    GRANTED,

    /** The dialog was shown and refused. */
    DENIED,

    /** Android no longer shows the dialog for this permission. */
    BLOCKED,

    /**
     * The launcher returned too quickly for a dialog to have been shown, and the
     * request moved nothing. The grant state was not resolved.
     */
    SWALLOWED,
}
