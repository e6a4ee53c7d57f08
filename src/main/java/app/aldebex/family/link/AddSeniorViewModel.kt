package app.aldebex.family.link

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.aldebex.family.data.repo.GiftRepository
import app.aldebex.family.data.repo.SeniorsRepository

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the empty-state "Add your first senior" screen with the pending
 * seniors and the setup packs, read from the repositories.
 */
internal class AddSeniorViewModel(
    seniors: SeniorsRepository,
    private val gifts: GiftRepository,
) : ViewModel() {

    /** The pending seniors plus the setup packs, read together. */
    val state: StateFlow<AddSeniorUiState> = combine(
        seniors.pending,
        gifts.packs,
    ) { pending, packs -> AddSeniorUiState(pending, packs) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AddSeniorUiState())

    /**
     * Runs once per view model, not per subscriber: WhileSubscribed(5_000) stops the upstream five
     * seconds after the last collector leaves, but resubscribing never repeats this refresh. It is
     * cancelled with viewModelScope.
     */
    init {
        // Refresh the packs once when the view model is created.
        viewModelScope.launch { gifts.refresh() }
    }
}
