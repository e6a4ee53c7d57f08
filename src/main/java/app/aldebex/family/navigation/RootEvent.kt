package app.aldebex.family.navigation

/** One-shot session events emitted by [RootViewModel]. */
internal sealed interface RootEvent {
    /**
     * Sent only when sign-in state changes after the first value, never for the initial state.
     */
    data object SignedOut : RootEvent
    data object SignedIn : RootEvent
    /** The backend reported an expired session; the local session has already been cleared. */
    data object SessionExpired : RootEvent
}
