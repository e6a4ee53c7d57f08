package app.aldebex.family.home

import app.aldebex.family.core.UiText

/**
 * The pill ring's display state:
 * - [Hidden]    — show nothing.
 * - [Ring]      — taken/total ring, plus the unlogged count and what's next.
 * - [NoneToday] — nothing scheduled today; shows the empty state.
 */
sealed interface MedsUi {
    /**
     * Not the same as NoneToday: Hidden draws nothing, while NoneToday still shows the empty
     * state.
     */
    data object Hidden : MedsUi
    data object NoneToday : MedsUi

    /** [nextDue] is the optional line about what's next; null when there is none. */
    data class Ring(
        val taken: Int,
        val total: Int,
        val unlogged: Int,
        val upcoming: Int,
        val nextDue: UiText?,
    ) : MedsUi
}
