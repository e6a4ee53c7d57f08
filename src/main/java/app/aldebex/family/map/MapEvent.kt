package app.aldebex.family.map

import app.aldebex.family.core.UiText

/** One-shot events from the map. */
sealed interface MapEvent {
    /**
     * A single message for the user, carried as UiText.
     */
    data class Message(val text: UiText) : MapEvent
}
