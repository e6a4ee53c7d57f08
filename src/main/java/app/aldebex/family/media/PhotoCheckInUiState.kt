package app.aldebex.family.media

import app.aldebex.model.Command
import app.aldebex.model.SeniorSummary

/**
 * Immutable screen snapshot. The defaults describe the state before anything loads: no senior, no
 * pending request, empty history, and now at zero.
 */
data class PhotoCheckInUiState(
    val senior: SeniorSummary? = null,
    /** False when photo check-ins aren't available for this senior. */
    val allowed: Boolean = true,
    /** The pending request, if there is one. */
    val current: Command? = null,
    /** Past requests. */
    val history: List<Command> = emptyList(),
    val requesting: Boolean = false,
    /** Current time, used for countdowns. */
    val now: Long = 0L,
    /** Drives the "load more" affordance under the history rows. */
    val canLoadMore: Boolean = false,
    val loadingMore: Boolean = false,
    /** Set when loading a further page of history failed. */
    val loadMoreFailed: Boolean = false,
)
