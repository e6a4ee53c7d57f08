/*
 * Builds the SOS history screen state for one senior by combining the repository's senior, cached
 * history and can-load-more flows with local loading flags. Construction starts a history refresh,
 * and loadMore fetches further pages. Both record only their outcome in the flags, while the rows
 * themselves arrive through the repository flows.
 */
package app.aldebex.family.sos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.family.data.repo.SosRepository
import app.aldebex.network.ApiResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SosHistoryViewModel(private val seniorId: String, private val sos: SosRepository, seniors: SeniorsRepository) : ViewModel() {
    private data class Flags(val loading: Boolean = true, val error: UiText? = null, val loadingMore: Boolean = false, val loadMoreFailed: Boolean = false)
    private val flags = MutableStateFlow(Flags())

    /**
     * The spinner shows only while the first refresh runs and no cached rows exist yet. Paging is
     * offered only after that refresh has finished.
     */
    val state: StateFlow<SosHistoryUiState> = combine(
        seniors.senior(seniorId), sos.history(seniorId), sos.canLoadMore(seniorId), flags
    ) { s, h, more, f ->
        SosHistoryUiState(s, h, f.loading && h.isEmpty(), f.error, more && !f.loading, f.loadingMore, f.loadMoreFailed)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SosHistoryUiState())

    init {
        viewModelScope.launch {
            val r = sos.refreshHistory(seniorId)
            flags.update { it.copy(loading = false, error = if (r is ApiResult.Success) null else Problems.text(r)) }
        }
    }

    /** Loads the next page of history, unless a load is already running. */
    fun loadMore() {
        // Skipped during the first refresh or while a page load is in flight, so a second page
        // request is not stacked on top.
        if (flags.value.loadingMore || flags.value.loading) return
        flags.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            val r = sos.loadMoreHistory(seniorId)
            // A later successful page load clears loadMoreFailed again.
            flags.update { it.copy(loadingMore = false, loadMoreFailed = r !is ApiResult.Success) }
        }
    }
}
