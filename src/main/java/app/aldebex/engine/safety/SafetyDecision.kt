package app.aldebex.engine.safety

import app.aldebex.engine.voice.Clarification
import app.aldebex.model.AddressForm
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.ModuleId

/** R0 answers at once, R1 announces with a cancel window, R2 asks, R3 is never done by voice. */
enum class RiskLevel { R0, R1, R2, R3 }

enum class RefuseReason { NEVER_BY_VOICE, ASSISTANT_DISABLED, MODULE_DISABLED }

/** The senior's settings that [SafetyCore.decide] weighs a proposal against. */
data class SafetyContext(
    val modules: Set<ModuleId>,
    val confirm: ConfirmLevel = ConfirmLevel.STANDARD,
    val sosCountdownS: Int = 5,
    val addressForm: AddressForm = AddressForm.SHOMA,
    val minConfidence: Float = 0.6f,
)

/** What the engine may do with a proposal. */
sealed interface SafetyDecision {
    val risk: RiskLevel

    data class Execute(override val risk: RiskLevel) : SafetyDecision

    data class Confirm(
        override val risk: RiskLevel,
        val kind: ConfirmKind,
        val prompt: String,
        val countdownSeconds: Int? = null,
    ) : SafetyDecision {
        /** Yes answers needed before the action runs; a cancel window needs none. */
        val yesRequired: Int get() = when (kind) {
            ConfirmKind.CANCEL_WINDOW -> 0
            ConfirmKind.EXPLICIT_YES -> 1
            ConfirmKind.DOUBLE_YES -> 2
        }
    }

    data class Refuse(override val risk: RiskLevel, val reason: RefuseReason, val prompt: String) : SafetyDecision

    data class Clarify(override val risk: RiskLevel, val clarification: Clarification) : SafetyDecision
}
