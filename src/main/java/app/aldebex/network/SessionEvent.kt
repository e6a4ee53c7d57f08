package app.aldebex.network

/**
 * A one-shot signal from the networking layer that the current session can no longer authenticate.
 */
sealed interface SessionEvent {
    /** The current session has expired. */
    data object Expired : SessionEvent
}
