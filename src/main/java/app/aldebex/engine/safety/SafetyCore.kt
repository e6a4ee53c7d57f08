package app.aldebex.engine.safety

import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.Clarification
import app.aldebex.engine.voice.ClarificationKind
import app.aldebex.engine.voice.Intent
import app.aldebex.engine.voice.Slots
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.model.AddressForm
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.ModuleId

/**
 * The safety authority that decides whether/how the engine may act. Pure and
 * stateless; given a proposal + settings-derived context it is deterministic.
 *
 * Enforced here:
 * • an R3 intent is never executed by voice;
 * • low confidence leads to a clarification, not an execution;
 * • a missing slot leads to a [Clarification] first;
 * • SOS never fires silently — it always yields a cancellable confirm.
 */
object SafetyCore {

    /** Global controls that must work even with the assistant module off. */
    val ALWAYS_AVAILABLE = setOf(
        Intent.CANCEL, Intent.CONFIRM_YES, Intent.CONFIRM_NO, Intent.NAVIGATE,
        Intent.HELP, Intent.VOICE_REPEAT, Intent.VOICE_LOUDER,
        Intent.VOICE_SLOWER, Intent.VOICE_FASTER, Intent.VOICE_STOP,
        Intent.TALK_ANSWER, Intent.TALK_END, Intent.TALK_DECLINE,
    )

    /**
     * The when has no else, so every new Intent must be given a risk level here. UNKNOWN is R0,
     * but decide turns it into a clarification.
     */
    fun classify(proposal: ActionProposal): RiskLevel = when (proposal.intent) {
        Intent.TIME, Intent.DATE, Intent.TODAY, Intent.READ_TEXT, Intent.CANCEL,
        Intent.CONFIRM_YES, Intent.CONFIRM_NO, Intent.UNKNOWN -> RiskLevel.R0
        Intent.NAVIGATE, Intent.READ_MESSAGES, Intent.HELP, Intent.DOSE_UNSURE,
        Intent.VOICE_REPEAT, Intent.VOICE_LOUDER, Intent.VOICE_SLOWER,
        Intent.VOICE_FASTER, Intent.VOICE_STOP,
        Intent.TALK_ANSWER, Intent.TALK_END, Intent.TALK_DECLINE -> RiskLevel.R0
        Intent.DOSE_TAKEN, Intent.DOSE_SNOOZE, Intent.SET_REMINDER, Intent.OPEN_APP -> RiskLevel.R1
        // A call counts as R1 only with a chosen contact whose number isn't marked unknown. A null
        // knownNumber passes, so only an explicit false raises the call to R2. A bare phone number
        // is always R2.
        Intent.CALL -> if (proposal.slots.contactId != null && proposal.slots.knownNumber != false) RiskLevel.R1 else RiskLevel.R2
        Intent.MESSAGE, Intent.SOS -> RiskLevel.R2
        Intent.PAYMENT, Intent.SETTINGS_CHANGE, Intent.FAMILY_ACCESS, Intent.DELETE_DATA -> RiskLevel.R3
    }

    /**
     * The single module each intent depends on. [Intent.NAVIGATE] is special — its target is
     * the slot, not the intent (see [requiredModule] for a proposal) — so it needs no single
     * module here and is gated per-screen instead.
     */
    fun requiredModule(intent: Intent): ModuleId? = when (intent) {
        // NAVIGATE maps to null here; the proposal overload resolves it from the screen slot.
        Intent.TODAY -> ModuleId.TODAY
        Intent.READ_TEXT -> ModuleId.READER
        Intent.READ_MESSAGES, Intent.MESSAGE -> ModuleId.MESSAGES
        Intent.DOSE_UNSURE, Intent.DOSE_TAKEN, Intent.DOSE_SNOOZE -> ModuleId.MEDS
        Intent.CALL -> ModuleId.CALLS
        else -> null
    }

    /**
     * Slot-aware variant: a [Intent.NAVIGATE] targets a screen via its slot, so the module it
     * needs is that screen's — not a fixed one. Everything else defers to [requiredModule].
     */
    fun requiredModule(proposal: ActionProposal): ModuleId? =
        if (proposal.intent == Intent.NAVIGATE) when (proposal.slots.screen) {
            VoiceScreen.MESSAGES -> ModuleId.MESSAGES
            VoiceScreen.MEDS -> ModuleId.MEDS
            VoiceScreen.CALLS -> ModuleId.CALLS
            VoiceScreen.TODAY -> ModuleId.TODAY
            VoiceScreen.READER -> ModuleId.READER
            else -> null // other screens need no module
        } else requiredModule(proposal.intent)

    fun decide(proposal: ActionProposal, context: SafetyContext): SafetyDecision {
        val risk = classify(proposal)
        val form = context.addressForm

        // SOS never fires silently — always a cancellable countdown.
        if (proposal.intent == Intent.SOS) {
            val s = context.sosCountdownS
            return SafetyDecision.Confirm(risk, ConfirmKind.CANCEL_WINDOW, Prompts.sos(s, form), countdownSeconds = s)
        }

        // R3 intents are never executed by voice, whatever else the proposal says.
        if (risk == RiskLevel.R3) {
            return SafetyDecision.Refuse(risk, RefuseReason.NEVER_BY_VOICE, Prompts.neverByVoice(form))
        }

        // A clarification the proposal already carries wins over the generic not-understood
        // prompt.
        proposal.needsClarification?.let { return SafetyDecision.Clarify(risk, it) }
        if (proposal.intent == Intent.UNKNOWN || proposal.confidence < context.minConfidence) {
            return SafetyDecision.Clarify(
                risk,
                Clarification(ClarificationKind.NOT_UNDERSTOOD, Prompts.notUnderstood(form)),
            )
        }

        // With the assistant module off, only the global controls remain available.
        if (proposal.intent !in ALWAYS_AVAILABLE && ModuleId.ASSISTANT !in context.modules) {
            return SafetyDecision.Refuse(risk, RefuseReason.ASSISTANT_DISABLED, Prompts.moduleOff())
        }
        // A disabled module is unavailable to voice as well.
        val targetModule = requiredModule(proposal)
        if (targetModule != null && targetModule !in context.modules) {
            return SafetyDecision.Refuse(risk, RefuseReason.MODULE_DISABLED, Prompts.moduleOff())
        }

        // Slots are checked only after the module gates, so a disabled module is refused rather
        // than asked about.
        missingSlot(proposal)?.let { return SafetyDecision.Clarify(risk, it) }

        return when (risk) {
            RiskLevel.R0 -> SafetyDecision.Execute(risk)
            // With EXPLICIT or STANDARD, R1 gets an announcement and a cancel window instead of a
            // question. DOUBLE asks for a yes.
            RiskLevel.R1 -> when (context.confirm) {
                ConfirmLevel.EXPLICIT, ConfirmLevel.STANDARD ->
                    SafetyDecision.Confirm(
                        risk, ConfirmKind.CANCEL_WINDOW,
                        Prompts.announce(proposal, form),
                        countdownSeconds = cancelWindow(context),
                    )
                ConfirmLevel.DOUBLE ->
                    SafetyDecision.Confirm(risk, ConfirmKind.EXPLICIT_YES, Prompts.ask(proposal, form))
            }
            RiskLevel.R2 -> when (context.confirm) {
                ConfirmLevel.EXPLICIT, ConfirmLevel.STANDARD ->
                    SafetyDecision.Confirm(risk, ConfirmKind.EXPLICIT_YES, Prompts.ask(proposal, form))
                // DOUBLE raises R2 from one yes to two.
                ConfirmLevel.DOUBLE ->
                    SafetyDecision.Confirm(risk, ConfirmKind.DOUBLE_YES, Prompts.ask(proposal, form))
            }
            RiskLevel.R3 -> SafetyDecision.Refuse(risk, RefuseReason.NEVER_BY_VOICE, Prompts.neverByVoice(form))
        }
    }

    // The normal cancel-window length, clamped to a floor/ceiling.
    const val MIN_CANCEL_WINDOW_S = 3
    const val MAX_CANCEL_WINDOW_S = 10
    fun cancelWindow(context: SafetyContext): Int {
        // EXPLICIT adds two seconds to the SOS countdown before clamping to 3..10. For example, 5
        // s with EXPLICIT gives 7, 0 s with STANDARD gives 3, and 12 s gives 10.
        val base = context.sosCountdownS + if (context.confirm == ConfirmLevel.EXPLICIT) 2 else 0
        return base.coerceIn(MIN_CANCEL_WINDOW_S, MAX_CANCEL_WINDOW_S)
    }

    /** Returns a [Clarification] if [p] lacks a slot its intent needs, else null. */
    private fun missingSlot(p: ActionProposal): Clarification? {
        val s = p.slots
        return when (p.intent) {
            Intent.NAVIGATE -> if (s.screen == null) Clarification(ClarificationKind.NOT_UNDERSTOOD, "کدام صفحه؟") else null
            Intent.OPEN_APP -> if (s.appPackage == null) Clarification(ClarificationKind.WHICH_APP, "کدام برنامه را باز کنم؟") else null
            Intent.CALL -> if (s.contactId == null && s.phoneNumber == null) Clarification(ClarificationKind.WHO, "به چه کسی زنگ بزنم؟") else null
            // The recipient is asked for before the text. A blank body counts as missing.
            Intent.MESSAGE -> when {
                s.contactId == null && s.phoneNumber == null -> Clarification(ClarificationKind.WHO, "برای چه کسی بفرستم؟")
                s.body.isNullOrBlank() -> Clarification(ClarificationKind.WHAT_MESSAGE, "چه بنویسم؟")
                else -> null
            }
            Intent.SET_REMINDER -> if (s.at == null) Clarification(ClarificationKind.WHEN, "برای چه ساعتی؟") else null
            else -> null
        }
    }
}
