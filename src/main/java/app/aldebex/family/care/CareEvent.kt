package app.aldebex.family.care

import app.aldebex.family.core.UiText

/** One-shot messages shared by the Care tabs. */
sealed interface CareEvent {
    /** A message to show to the user. */
    data class Message(val text: UiText) : CareEvent

    /** A message for an edit that was sent. */
    data class Sent(val text: UiText) : CareEvent
}
