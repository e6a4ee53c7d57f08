package app.aldebex.family.auth

/** One-shot events of the change-password screen. */
sealed interface ChangePasswordEvent {
    /**
     * Has no fields, so every Changed event is the same single object.
     */
    data object Changed : ChangePasswordEvent
}
