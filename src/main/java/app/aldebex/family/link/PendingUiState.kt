package app.aldebex.family.link

import app.aldebex.model.SeniorSummary

/**
 * What the pending screen shows: its phase, the senior's name and, when known, the senior's summary.
 */
data class PendingUiState(
  val phase: PendingPhase = PendingPhase.WAITING,
  val seniorName: String,
  val senior: SeniorSummary? = null,
)
