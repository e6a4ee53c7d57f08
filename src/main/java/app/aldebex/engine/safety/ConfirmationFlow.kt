package app.aldebex.engine.safety

import app.aldebex.engine.voice.Intent
import app.aldebex.model.AddressForm

/** State of a pending confirmation: the decision, the yes answers so far and the address form. */
data class ConfirmationFlow(
    val decision: SafetyDecision.Confirm,
    val yesCount: Int = 0,
    val form: AddressForm = AddressForm.SHOMA,
) {
    /** Result of processing one answer against the pending confirmation. */
    sealed interface Step {
        /** Unambiguous: execute the pending action. */
        data object Proceed : Step
        /** Unambiguous: abort the pending action. */
        data object Abort : Step
        /** Ambiguous or partial: re-ask with [prompt]; carry forward [next] state. */
        data class AskAgain(val prompt: String, val next: ConfirmationFlow) : Step
    }

    /**
     * Process an intent that is either a confirmation answer or something else. Anything that is
     * not a clear yes/no is re-asked rather than guessed.
     */
    fun onAnswer(intent: Intent): Step = when (intent) {
        // A cancel counts as a no and aborts immediately, even inside a cancel window; any yes
        // answers already counted are dropped.
        Intent.CONFIRM_NO, Intent.CANCEL -> Step.Abort
        Intent.CONFIRM_YES -> {
            // Example: with yesRequired = 2, the first yes gives nextYes = 1 and re-asks; the
            // second gives 2 and proceeds.
            val nextYes = yesCount + 1
            // A cancel window proceeds on any yes whatever yesRequired is, and >= lets a
            // yesRequired of zero or one pass on the first yes.
            if (decision.kind == ConfirmKind.CANCEL_WINDOW || nextYes >= decision.yesRequired) {
                Step.Proceed
            } else {
                // Not enough yes answers yet: ask again, distinctly ("are you sure?").
                Step.AskAgain(Prompts.areYouSure(form), copy(yesCount = nextYes))
            }
        }
        else -> Step.AskAgain(decision.prompt, this)
    }

    /**
     * The window expired with no cancel. CancelWindow proceeds; all others time out closed.
     */
    fun onTimeout(): Step =
        if (decision.kind == ConfirmKind.CANCEL_WINDOW) Step.Proceed else Step.Abort
}
