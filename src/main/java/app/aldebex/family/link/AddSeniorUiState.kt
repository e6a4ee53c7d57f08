package app.aldebex.family.link

import app.aldebex.model.SeniorSummary
import app.aldebex.model.SetupPackSummary

/**
 * UI model for the caregiver "Add your first senior" empty state: the pending
 * seniors and the available [SetupPackSummary]s.
 */
internal data class AddSeniorUiState(
    val pending: List<SeniorSummary> = emptyList(),
    val packs: List<SetupPackSummary> = emptyList(),
)
