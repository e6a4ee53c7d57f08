package app.aldebex.family.home

import app.aldebex.family.core.UiText
import app.aldebex.model.Mood

/** The mood chip's display state. [Hidden] = no check-in to show. */
sealed interface MoodUi {
    /**
     * Not the same as NotYet, which means today's check-in is still unanswered.
     */
    data object Hidden : MoodUi

    /** The senior hasn't answered today yet. */
    data object NotYet : MoodUi

    /** Today's answer and the time it was given. */
    data class Answered(val mood: Mood, val at: UiText) : MoodUi
}
