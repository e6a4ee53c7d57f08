/*
 * Holds everything the home dashboard shows as one immutable value; an updated state can be made
 * with the data class copy() by changing only the affected fields.
 */
package app.aldebex.family.home

import app.aldebex.family.core.UiText
import app.aldebex.family.data.backend.LiveState
import app.aldebex.model.Event
import app.aldebex.model.SeniorSummary

/**
 * Defaults form the starting state: loading is true, every list and map is empty, nothing is
 * selected, the proposal count is zero and live is STOPPED.
 */
data class DashboardUiState(
    val loading: Boolean = true,
    val seniors: List<SeniorSummary> = emptyList(),
    val pending: List<SeniorSummary> = emptyList(),
    val ended: List<SeniorSummary> = emptyList(),
    val selected: SeniorSummary? = null,
    val hero: HeroUi? = null,
    val actions: Map<QuickAction, ActionState> = emptyMap(),
    val today: List<Event> = emptyList(),
    val pendingProposals: Int = 0,
    val refreshing: Boolean = false,
    val error: UiText? = null,
    val now: Long = 0,
    val live: LiveState = LiveState.STOPPED,
    val isDemo: Boolean = false,
)
