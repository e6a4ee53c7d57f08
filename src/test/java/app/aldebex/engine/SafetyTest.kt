/*
 * Tests that SafetyCore.decide turns an ActionProposal and a SafetyContext into one
 * SafetyDecision, and that ConfirmationFlow carries a Confirm decision through answers and
 * timeouts. The first test changes one input at a time against a context with the default modules
 * on. The second test raises the confirm level to DOUBLE and steps the flow answer by answer.
 */
package app.aldebex.engine

import app.aldebex.engine.safety.ConfirmKind
import app.aldebex.engine.safety.ConfirmationFlow
import app.aldebex.engine.safety.RefuseReason
import app.aldebex.engine.safety.RiskLevel
import app.aldebex.engine.safety.SafetyContext
import app.aldebex.engine.safety.SafetyCore
import app.aldebex.engine.safety.SafetyDecision
import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.ClarificationKind
import app.aldebex.engine.voice.Intent
import app.aldebex.engine.voice.Slots
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.ModuleId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafetyTest {
    /**
     * Default modules and settings. Later variants are made with copy, so each case differs from
     * this one in a single field.
     */
    private val all = SafetyContext(ModuleId.defaults)
    /**
     * The baseline proposal: a named contact with id and name, at confidence 0.9.
     */
    private val callMom = ActionProposal(Intent.CALL, Slots(contactId = "c1", contactName = "مامان"), confidence = 0.9f)

    @Test
    fun gateDecidesByRiskModulesAndConfidence() {
        // A call to a known contact at default settings gets a 5-second cancel window instead of a
        // spoken yes.
        val call = SafetyCore.decide(callMom, all) as SafetyDecision.Confirm
        assertEquals(ConfirmKind.CANCEL_WINDOW, call.kind)
        assertEquals(5, call.countdownSeconds)
        // The same intent with only a raw number and no contact needs an explicit yes.
        val bare = SafetyCore.decide(ActionProposal(Intent.CALL, Slots(phoneNumber = "0912"), confidence = 0.9f), all)
        assertEquals(ConfirmKind.EXPLICIT_YES, (bare as SafetyDecision.Confirm).kind)
        // Confidence 1 still yields a refusal, so certainty does not lift the never-by-voice rule.
        val pay = SafetyCore.decide(ActionProposal(Intent.PAYMENT, confidence = 1f), all) as SafetyDecision.Refuse
        assertEquals(RefuseReason.NEVER_BY_VOICE, pay.reason)
        val noCalls = SafetyCore.decide(callMom, all.copy(modules = all.modules - ModuleId.CALLS)) as SafetyDecision.Refuse
        assertEquals(RefuseReason.MODULE_DISABLED, noCalls.reason)
        // Dropping confidence from 0.9 to 0.2 turns a confirm into a clarification.
        val unsure = SafetyCore.decide(callMom.copy(confidence = 0.2f), all) as SafetyDecision.Clarify
        assertEquals(ClarificationKind.NOT_UNDERSTOOD, unsure.clarification.kind)
        // A call with neither contact nor number asks who.
        val who = SafetyCore.decide(ActionProposal(Intent.CALL, confidence = 0.9f), all) as SafetyDecision.Clarify
        assertEquals(ClarificationKind.WHO, who.clarification.kind)
        // SOS always opens a cancellable countdown, even with the assistant off.
        val sos = SafetyCore.decide(ActionProposal(Intent.SOS, confidence = 0.1f), SafetyContext(emptySet(), sosCountdownS = 7))
        // The countdown comes from the context's sosCountdownS, here 7, not from the call default
        // of 5.
        assertEquals(7, (sos as SafetyDecision.Confirm).countdownSeconds)
        assertEquals(SafetyDecision.Execute(RiskLevel.R0), SafetyCore.decide(ActionProposal(Intent.TIME, confidence = 1f), all))
    }

    @Test
    fun confirmationNeedsItsYesesAndTimesOutClosed() {
        // DOUBLE turns the same call from a cancel window into an explicit yes.
        val strict = SafetyCore.decide(callMom, all.copy(confirm = ConfirmLevel.DOUBLE)) as SafetyDecision.Confirm
        assertEquals(ConfirmKind.EXPLICIT_YES, strict.kind)
        val message = ActionProposal(Intent.MESSAGE, Slots(contactId = "c1", body = "سلام"), confidence = 0.9f)
        val twice = SafetyCore.decide(message, all.copy(confirm = ConfirmLevel.DOUBLE)) as SafetyDecision.Confirm
        val flow = ConfirmationFlow(twice)
        // The first yes only asks again. Its next flow takes the second answer, while flow itself
        // is asked again below.
        val again = flow.onAnswer(Intent.CONFIRM_YES) as ConfirmationFlow.Step.AskAgain
        assertEquals(ConfirmationFlow.Step.Proceed, again.next.onAnswer(Intent.CONFIRM_YES))
        assertEquals(ConfirmationFlow.Step.Abort, again.next.onAnswer(Intent.CANCEL))
        // An answer that is neither yes nor cancel repeats the question.
        assertTrue(flow.onAnswer(Intent.TIME) is ConfirmationFlow.Step.AskAgain)
        // An explicit-yes confirmation that times out aborts.
        assertEquals(ConfirmationFlow.Step.Abort, flow.onTimeout())
        val window = ConfirmationFlow(SafetyCore.decide(callMom, all) as SafetyDecision.Confirm)
        // A cancel-window confirmation proceeds on timeout: silence lets the call go through.
        assertEquals(ConfirmationFlow.Step.Proceed, window.onTimeout())
    }
}
