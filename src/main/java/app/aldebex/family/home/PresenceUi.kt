package app.aldebex.family.home

import app.aldebex.family.core.UiText

/**
 * How the caregiver sees presence:
 * - [Online]   — seen recently.
 * - [LastSeen] — older than that: "Last seen at …".
 * - [Unknown]  — no presence received yet.
 */
sealed interface PresenceUi {
    data object Online : PresenceUi
    data class LastSeen(val text: UiText) : PresenceUi
    /**
     * Not the same as LastSeen: no presence has been received yet.
     */
    data object Unknown : PresenceUi
}
