package app.aldebex.family.media

import app.aldebex.family.core.UiText

/** One-shot outcomes of the media screens. */
sealed interface MediaEvent {
    /** A line to show in the snackbar. */
    data class Message(val text: UiText) : MediaEvent

    /** The voice note went out. */
    data object Sent : MediaEvent
}
