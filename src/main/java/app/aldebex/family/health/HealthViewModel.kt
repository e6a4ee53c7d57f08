/*
 * Merges the senior's profile and device health from the repositories with three local flags into
 * one HealthUiState, which is shared eagerly from construction. A refresh starts at init and on
 * demand: it raises refreshing, waits for the repository read, stores or clears an error text,
 * then marks loaded. The companion helper sorts a snapshot's setup checks by urgency for display.
 */
package app.aldebex.family.health

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.HealthRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.CheckState
import app.aldebex.model.DeviceHealth
import app.aldebex.model.GrantSet
import app.aldebex.model.Scope
import app.aldebex.model.SetupCheck
import app.aldebex.network.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Expõe [senior] e [health] como flows quentes; uma leitura ativa
 * ([HealthRepository.refresh]) atualiza o snapshot do dispositivo.
 */
class HealthViewModel(
    private val seniorId: String,
    private val health: HealthRepository,
    seniors: SeniorsRepository,
) : ViewModel() {
    private val refreshing = MutableStateFlow(false)
    /**
     * Stays false until the first refresh completes, whether it succeeds or fails.
     */
    private val loaded = MutableStateFlow(false)
    private val error = MutableStateFlow<UiText?>(null)

    /**
     * The state is loading only while no refresh has finished and no health is cached. When the
     * senior is still null, allowed defaults to true.
     */
    val state: StateFlow<HealthUiState> =
        combine(
            seniors.senior(seniorId),
            health.health(seniorId),
            refreshing,
            loaded,
            error,
        ) { senior, seniorHealth, isRefreshing, isLoaded, refreshError ->
            HealthUiState(
                senior = senior,
                health = seniorHealth,
                allowed = senior?.let { GrantSet(it.link.grants).isOn(Scope.STATUS_VIEW) } ?: true,
                loading = !isLoaded && seniorHealth == null,
                refreshing = isRefreshing,
                error = refreshError,
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, HealthUiState())

    init {
        refresh()
    }

    /** Pede uma nova leitura e aguarda o snapshot atualizado. */
    fun refresh() {
        // The flag is set before the launch, so the state reports refreshing at once.
        refreshing.value = true
        viewModelScope.launch {
            val result = health.refresh(seniorId)
            error.value =
                if (result is ApiResult.Success) {
                    null
                } else {
                    // The addressing name comes from the current combined state, so it is null if
                    // the senior has not been emitted yet.
                    Problems.text(result, state.value.senior?.addressAs)
                }
            refreshing.value = false
            // This is set even after a failure, so loading ends and the error can show.
            loaded.value = true
        }
    }

    companion object {
        /** Itens ordenados por urgência — ausência primeiro (o que mais merece atenção). */
        fun ordered(health: DeviceHealth?): List<Pair<SetupCheck, CheckState>> {
            // A null health, heartbeat or setupHealth gives an empty list.
            val items = health?.lastHeartbeat?.setupHealth?.items.orEmpty()
            val all = items.map { it.check to it.state }
            val urgency =
                mapOf(
                    CheckState.MISSING to 0,
                    CheckState.DEGRADED to 1,
                    CheckState.OK to 2,
                    CheckState.NOT_NEEDED to 3,
                )
            // The sort is stable, so [OK, MISSING, DEGRADED] becomes [MISSING, DEGRADED, OK] and
            // equal states keep their heartbeat order. A state absent from the map yields null,
            // which sorts first.
            return all.sortedBy { urgency[it.second] }
        }
    }
}
