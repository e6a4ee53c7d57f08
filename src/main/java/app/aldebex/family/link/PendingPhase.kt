package app.aldebex.family.link

import androidx.annotation.StringRes
import app.aldebex.family.R

/**
 * The phase the pending screen is in; [bar] is the string resource shown for that phase.
 */
enum class PendingPhase(@param:StringRes val bar: Int) {
  /**
   * WAITING is the phase PendingUiState starts in by default.
   */
  WAITING(R.string.link_pending_bar),
  APPROVED(R.string.link_approved_bar),
  REJECTED(R.string.link_rejected_bar),
}
