/*
 * Turns a senior's talk-mode state and call session into the tile settings and status texts the
 * Talk screen shows. ptt and call each walk an ordered when, so the first matching check wins:
 * unknown state, then pending or missing permission, then reachability reasons. callLine hands
 * ended sessions to endLine, which picks one string per end reason. Every text takes the senior's
 * name as its argument except the checking, starting and reconnecting lines.
 */
package app.aldebex.family.talk

import app.aldebex.family.R
import app.aldebex.family.core.UiText
import app.aldebex.model.TalkEndReason
import app.aldebex.model.TalkModeState
import app.aldebex.model.TalkParty
import app.aldebex.model.TalkReason
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkState

/**
 * The words Talk says, decided from the senior's state.
 *
 * Pure functions, kept out of composables so every reason has one place where it is spelled out.
 */
object TalkMapper {

    /** The voice-message tile, offering either "send" or "ask". */
    fun ptt(state: TalkModeState?, name: String): TalkModeUi = when {
        // A null state means nothing is known yet, so the tile stays disabled behind a checking
        // line.
        state == null -> TalkModeUi(false, UiText.res(R.string.talk_checking))
        // This branch must come before the plain not-granted one; otherwise a pending request
        // would offer asking again instead of showing the wait line.
        !state.granted && state.asked -> TalkModeUi(
            enabled = false,
            line = UiText.res(R.string.talk_asked_wait, name),
            asked = true,
        )
        !state.granted -> TalkModeUi(
            enabled = false,
            line = UiText.res(R.string.talk_not_granted_ptt, name),
            canAsk = true,
        )
        // Offline and quiet hours keep the tile enabled with asVoiceMessage set, while busy below
        // disables it and sets no such flag.
        state.reason == TalkReason.OFFLINE -> TalkModeUi(
            enabled = true,
            line = UiText.res(R.string.talk_ptt_offline, name),
            asVoiceMessage = true,
        )
        state.reason == TalkReason.QUIET_HOURS -> TalkModeUi(
            enabled = true,
            line = UiText.res(R.string.talk_ptt_quiet, name),
            asVoiceMessage = true,
        )
        state.reason == TalkReason.BUSY -> TalkModeUi(
            enabled = false,
            line = UiText.res(R.string.talk_busy, name),
        )
        else -> TalkModeUi(true, UiText.res(R.string.talk_ptt_ready, name))
    }

    /** The call card. */
    fun call(state: TalkModeState?, name: String): TalkModeUi = when {
        state == null -> TalkModeUi(false, UiText.res(R.string.talk_checking))
        !state.granted && state.asked -> TalkModeUi(
            enabled = false,
            line = UiText.res(R.string.talk_asked_wait, name),
            asked = true,
        )
        !state.granted -> TalkModeUi(
            enabled = false,
            line = UiText.res(R.string.talk_not_granted_call, name),
            canAsk = true,
        )
        // Unlike ptt, offline disables the call outright, and there is no quiet-hours branch here,
        // so that reason falls through to the autoConnect check.
        state.reason == TalkReason.OFFLINE -> TalkModeUi(
            enabled = false,
            line = UiText.res(R.string.talk_call_offline, name),
        )
        state.reason == TalkReason.BUSY -> TalkModeUi(
            enabled = false,
            line = UiText.res(R.string.talk_busy, name),
        )
        // Without auto-connect the call still goes out, but the line says so.
        !state.autoConnect -> TalkModeUi(
            enabled = true,
            line = UiText.res(R.string.talk_call_quiet, name),
        )
        else -> TalkModeUi(true, UiText.res(R.string.talk_call_ready, name))
    }

    /** The status line of a call. */
    fun callLine(session: TalkSession?, name: String, reconnecting: Boolean): UiText = when {
        session == null -> UiText.res(R.string.talk_call_starting)
        // Ended is checked before reconnecting, so a finished call shows its end reason even while
        // the reconnecting flag is still true.
        session.state == TalkState.ENDED -> endLine(session, name)
        reconnecting -> UiText.res(R.string.talk_reconnecting)
        session.state == TalkState.OFFERED -> UiText.res(R.string.talk_call_reaching, name)
        session.state == TalkState.RINGING -> UiText.res(R.string.talk_call_ringing, name)
        // Any state not matched above, whatever it is, reads as a live call.
        session.state == TalkState.ANNOUNCING -> UiText.res(R.string.talk_announcing, name)
        else -> UiText.res(R.string.talk_call_live, name)
    }

    /** How a finished call reads. */
    fun endLine(session: TalkSession, name: String): UiText {
        // Reasons without a branch of their own fall to the generic done text.
        val reason = when (session.endReason) {
            TalkEndReason.DECLINED -> R.string.talk_end_declined
            TalkEndReason.NO_ANSWER -> R.string.talk_end_no_answer
            TalkEndReason.UNREACHABLE -> R.string.talk_end_unreachable
            TalkEndReason.CONNECTION_LOST -> R.string.talk_end_lost
            TalkEndReason.REVOKED -> R.string.talk_end_revoked
            TalkEndReason.IDLE -> R.string.talk_end_idle
            TalkEndReason.TIME_LIMIT -> R.string.talk_end_time
            TalkEndReason.SOS -> R.string.talk_end_sos
            TalkEndReason.BUSY -> R.string.talk_end_busy
            // A hangup names who ended it only when the senior did; a hangup by any other party
            // reads as a plain finished call.
            TalkEndReason.HANGUP -> {
                if (session.endedBy == TalkParty.SENIOR) R.string.talk_end_by_him
                else R.string.talk_end_done
            }
            else -> R.string.talk_end_done
        }
        // The name is passed for every reason, so each end string receives the same single
        // argument.
        return UiText.res(reason, name)
    }
}
