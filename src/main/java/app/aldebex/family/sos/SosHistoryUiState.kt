package app.aldebex.family.sos

import app.aldebex.family.core.UiText
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosEvent

/**
 * Loading starts true, so the first frame shows progress rather than the empty-history state.
 */
data class SosHistoryUiState(
    val senior: SeniorSummary? = null,
    val items: List<SosEvent> = emptyList(),
    /** True until the first page arrives. */
    val loading: Boolean = true,
    // The error to show, as a UiText.
    val error: UiText? = null,
    /** True while more pages can be loaded. */
    val canLoadMore: Boolean = false,
    val loadingMore: Boolean = false,
    /** True when loading the next page failed. */
    val loadMoreFailed: Boolean = false,
)
