package app.aldebex.family.health

import app.aldebex.family.core.UiText
import app.aldebex.model.SeniorSummary
import app.aldebex.model.DeviceHealth

/** What [HealthScreen] shows for one senior. */
data class HealthUiState(
    val senior: SeniorSummary? = null,
    val health: DeviceHealth? = null,
    val allowed: Boolean = true,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: UiText? = null,
)
