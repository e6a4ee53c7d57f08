/*
 * Maps a timeline event's payload to a display line made of an icon kind, a tone, a title and an
 * optional detail, with the texts held as UiText resource references that carry their format
 * arguments. `present` switches on the payload type and then on each payload's enum fields. The
 * talk-session and finished-command cases go to private helpers, and those helpers share the
 * command-to-icon mapping with the command-issued branch. The mood, SOS-outcome and talk-scope
 * helpers are public and also fill placeholders inside `present`'s own strings. The object keeps
 * no state between calls.
 */
package app.aldebex.family.timeline

import app.aldebex.family.R
import app.aldebex.family.core.UiText
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.DoseState
import app.aldebex.model.Event
import app.aldebex.model.EventPayload
import app.aldebex.model.LinkChange
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.Mood
import app.aldebex.model.ProposalStatus
import app.aldebex.model.SosOutcome
import app.aldebex.model.SosTrigger
import app.aldebex.model.TalkAccessChange
import app.aldebex.model.TalkEndReason
import app.aldebex.model.TalkMode
import app.aldebex.model.ZoneChange

/**
 * Turns an [Event] into an [EventLine] — in ONE `when` over the payload,
 * so a new `EventPayload` case fails to compile here until it has a
 * presentation.
 */
object EventPresenter {

    /**
     * Most nested `when`s over enums have no `else`, so a new constant in those enums also stops
     * compilation until it gets a line. The exceptions are the proposal tone and the talk-session
     * outcome, which fall back to a default. Branches that pass only three arguments to EventLine
     * leave the detail out.
     */
    fun present(event: Event): EventLine = when (val p = event.payload) {
        is EventPayload.DoseLogged -> when (p.state) {
            // Taken, later and unsure doses use the filled pill icon and differ only in tone and
            // string. Only an unlogged dose switches to the open pill and adds an explanatory
            // detail.
            DoseState.TAKEN -> EventLine(EventVisual.PILL, Tone.OK,
                UiText.res(R.string.ev_dose_taken, p.planName))
            DoseState.LATER -> EventLine(EventVisual.PILL, Tone.WAIT,
                UiText.res(R.string.ev_dose_later, p.planName))
            DoseState.UNSURE -> EventLine(EventVisual.PILL, Tone.NEUTRAL,
                UiText.res(R.string.ev_dose_unsure, p.planName))
            DoseState.UNLOGGED -> EventLine(EventVisual.PILL_OPEN, Tone.NEUTRAL,
                UiText.res(R.string.ev_dose_unlogged, p.planName),
                UiText.res(R.string.ev_dose_unlogged_detail))
        }
        // A missed dose reads like an unlogged one.
        is EventPayload.DoseMissed -> EventLine(EventVisual.PILL_OPEN, Tone.NEUTRAL,
            UiText.res(R.string.ev_dose_unlogged, p.planName),
            UiText.res(R.string.ev_dose_unlogged_detail))
        is EventPayload.PlanFired -> EventLine(EventVisual.PILL, Tone.INFO,
            UiText.res(R.string.ev_plan_fired, p.planName))
        is EventPayload.UploadAdded, is EventPayload.UploadReady -> EventLine(EventVisual.PHOTO, Tone.INFO,
            UiText.res(R.string.messages_album_photo))
        is EventPayload.MoodLogged -> EventLine(EventVisual.MOOD, when (p.mood) {
            // A bad mood maps to the waiting tone, not danger. In this mapping, DANGER is used
            // only for a raised SOS.
            Mood.GOOD -> Tone.OK
            Mood.OKAY -> Tone.INFO
            Mood.BAD -> Tone.WAIT
        }, UiText.res(R.string.ev_mood, moodWord(p.mood)))

        is EventPayload.ZoneEntered -> EventLine(EventVisual.ZONE_IN, Tone.INFO,
            UiText.res(R.string.ev_zone_entered, p.zoneName))
        is EventPayload.ZoneExited -> EventLine(EventVisual.ZONE_OUT, Tone.WAIT,
            UiText.res(R.string.ev_zone_exited, p.zoneName))

        is EventPayload.SosRaised -> EventLine(EventVisual.SOS, Tone.DANGER,
            UiText.res(R.string.ev_sos_raised),
            UiText.res(if (p.trigger == SosTrigger.VOICE)
                R.string.sos_trigger_voice else R.string.sos_trigger_button))
        is EventPayload.SosAcked -> EventLine(EventVisual.SOS, Tone.OK,
            UiText.res(R.string.ev_sos_acked, p.memberName),
            p.message?.let { UiText.raw("«$it»") })
        is EventPayload.SosResolved -> EventLine(EventVisual.SOS, Tone.OK,
            UiText.res(R.string.ev_sos_resolved),
            outcomeText(p.outcome, p.resolvedByName))

        is EventPayload.BatteryLow -> EventLine(EventVisual.BATTERY, Tone.WAIT,
            UiText.res(R.string.ev_battery_low, p.level))
        is EventPayload.DeviceOffline -> EventLine(EventVisual.OFFLINE, Tone.NEUTRAL,
            UiText.res(R.string.ev_offline),
            UiText.res(R.string.ev_offline_detail))
        is EventPayload.SetupHealthChanged ->
            if (p.needsAttention.isEmpty())
                // An empty attention list gives the OK line. Otherwise the list's size is passed
                // as the format argument, for example three items give a count of 3.
                EventLine(EventVisual.HEALTH, Tone.OK, UiText.res(R.string.ev_setup_ok))
            else EventLine(EventVisual.HEALTH, Tone.WAIT,
                UiText.res(R.string.ev_setup_attention, p.needsAttention.size))

        is EventPayload.CommandIssued -> EventLine(p.commandType.visual(), Tone.INFO,
            when (p.commandType) {
                // The icon comes from the same `visual()` extension that `commandResult` uses, so
                // a command's issued and finished lines show the same icon.
                CommandType.RING -> UiText.res(R.string.ev_cmd_ring, p.memberName)
                CommandType.REQUEST_LOCATION -> UiText.res(R.string.ev_cmd_where, p.memberName)
                CommandType.REQUEST_PHOTO -> UiText.res(R.string.ev_cmd_photo, p.memberName)
            })
        is EventPayload.CommandFinished -> commandResult(p)

        is EventPayload.LinkChanged -> EventLine(EventVisual.LINK,
            if (p.change == LinkChange.APPROVED) Tone.OK else Tone.NEUTRAL,
            UiText.res(when (p.change) {
                // All six link changes format with the member's name. APPROVED is the only change
                // that gets the OK tone.
                LinkChange.REQUESTED -> R.string.ev_link_requested
                LinkChange.APPROVED -> R.string.ev_link_approved
                LinkChange.REJECTED -> R.string.ev_link_rejected
                LinkChange.REVOKED -> R.string.ev_link_revoked
                LinkChange.LEFT -> R.string.ev_link_left
                LinkChange.GRANTS_CHANGED -> R.string.ev_link_grants
            }, p.memberName))
        is EventPayload.ProposalCreated -> EventLine(EventVisual.PROPOSAL, Tone.INFO,
            UiText.res(R.string.ev_proposal_created, p.memberName, p.changeCount),
            UiText.res(if (p.requiresApproval) R.string.ev_proposal_needs_ok
                else R.string.ev_proposal_auto))
        is EventPayload.ProposalDecided -> EventLine(EventVisual.PROPOSAL,
            when (p.status) {
                // The tone mapping uses `else`, so rejected, failed, expired, cancelled and any
                // later status read as neutral. The string mapping below has no `else`, so a new
                // status still fails to compile there.
                ProposalStatus.APPLIED -> Tone.OK
                ProposalStatus.PENDING -> Tone.WAIT
                else -> Tone.NEUTRAL
            },
            UiText.res(when (p.status) {
                ProposalStatus.APPLIED -> R.string.ev_proposal_applied
                ProposalStatus.PENDING -> R.string.ev_proposal_pending
                ProposalStatus.REJECTED -> R.string.ev_proposal_rejected
                ProposalStatus.FAILED -> R.string.ev_proposal_failed
                ProposalStatus.EXPIRED -> R.string.ev_proposal_expired
                ProposalStatus.CANCELLED -> R.string.ev_proposal_cancelled
            }, p.memberName))
        is EventPayload.ConfigChanged -> EventLine(EventVisual.CONFIG, Tone.INFO,
            UiText.res(R.string.ev_config_changed))
        is EventPayload.ZoneChanged -> EventLine(EventVisual.ZONE_IN, Tone.INFO,
            UiText.res(when (p.change) {
                // Create, update and delete all reuse the zone-entered icon. Each formats the
                // member name first and the zone name second.
                ZoneChange.CREATED -> R.string.ev_zone_created
                ZoneChange.UPDATED -> R.string.ev_zone_updated
                ZoneChange.DELETED -> R.string.ev_zone_deleted
            }, p.memberName, p.zoneName))
        is EventPayload.MessageSent -> EventLine(
            when (p.kind) {
                // The icon depends only on the message kind. The string depends on both direction
                // and kind: TO_SENIOR picks the "to" strings, and any other direction picks the
                // "from" strings. `fromName` is the argument in both cases.
                MessageKind.VOICE -> EventVisual.VOICE
                MessageKind.PHOTO -> EventVisual.PHOTO
                MessageKind.TEXT -> EventVisual.TEXT
            },
            Tone.INFO,
            UiText.res(
                if (p.direction == MessageDirection.TO_SENIOR)
                    when (p.kind) {
                        MessageKind.VOICE -> R.string.ev_msg_voice_to
                        MessageKind.PHOTO -> R.string.ev_msg_photo_to
                        MessageKind.TEXT -> R.string.ev_msg_text_to
                    }
                else when (p.kind) {
                    MessageKind.VOICE -> R.string.ev_msg_voice_from
                    MessageKind.PHOTO -> R.string.ev_msg_photo_from
                    MessageKind.TEXT -> R.string.ev_msg_text_from
                },
                p.fromName,
            ),
        )
        is EventPayload.TalkSessionLogged -> talkSession(p)
        is EventPayload.TalkAccessChanged -> EventLine(EventVisual.VOICE,
            when (p.change) {
                // Only a granted request is OK. An open request waits, and a declined one is
                // neutral. The scope list becomes text through `talkScopesText`.
                TalkAccessChange.GRANTED -> Tone.OK
                TalkAccessChange.ASKED -> Tone.WAIT
                TalkAccessChange.DECLINED -> Tone.NEUTRAL
            },
            UiText.res(when (p.change) {
                TalkAccessChange.GRANTED -> R.string.ev_talk_granted
                TalkAccessChange.ASKED -> R.string.ev_talk_asked
                TalkAccessChange.DECLINED -> R.string.ev_talk_declined_ask
            }, p.memberName, talkScopesText(p.scopes)))

        // Payloads this build does not know get a neutral line.
        EventPayload.Unknown -> EventLine(EventVisual.UNKNOWN, Tone.NEUTRAL,
            UiText.res(R.string.ev_unknown))
    }

    /** Readable name for a set of talk scope ids. */
    fun talkScopesText(ids: List<String>): UiText = when {
        "voice.ptt" in ids && "call.direct" in ids -> UiText.res(R.string.talk_both_scopes)
        "voice.ptt" in ids -> UiText.res(R.string.scope_voice_ptt)
        else -> UiText.res(R.string.scope_call_direct)
    }

    /**
     * Builds the line for a logged talk session. A connected session's detail shows its length,
     * while an unconnected one shows why it ended, so the outcome is read only when `connected` is
     * false.
     */
    private fun talkSession(p: EventPayload.TalkSessionLogged): EventLine {
        val title = UiText.res(
            if (p.mode == TalkMode.PTT) R.string.ev_talk_ptt else R.string.ev_talk_call,
            p.memberName)
        val detail = if (p.connected) {
            // Integer division truncates the milliseconds. For example, 89,500 ms gives 89 s.
            val s = (p.durationMs / 1000).toInt()
            // Adding 30 before dividing rounds to the nearest minute. So 60–89 s show 1 minute and
            // 90–149 s show 2 minutes, and 89 s from the example above becomes 1.
            if (s >= 60) UiText.res(R.string.ev_talk_minutes, (s + 30) / 60)
            else UiText.res(R.string.ev_talk_seconds, s.coerceAtLeast(1))
        } else UiText.res(when (p.outcome) {
            // HANGUP is shown with the "cancelled" string. Any reason not listed here, including
            // future ones, falls through to the "unreachable" text.
            TalkEndReason.DECLINED -> R.string.ev_talk_declined
            TalkEndReason.NO_ANSWER -> R.string.ev_talk_no_answer
            TalkEndReason.REVOKED -> R.string.ev_talk_revoked
            TalkEndReason.BUSY -> R.string.ev_talk_busy
            TalkEndReason.HANGUP -> R.string.ev_talk_cancelled
            else -> R.string.ev_talk_unreachable
        })
        // A session gets the OK tone only when it connected, whatever its length. Every talk
        // session uses the voice icon.
        return EventLine(EventVisual.VOICE,
            if (p.connected) Tone.OK else Tone.NEUTRAL, title, detail)
    }

    /**
     * An exhaustive mapping with no `else`, so a new command type must be given an icon here. A
     * photo request shares the photo icon with uploads and photo messages.
     */
    private fun CommandType.visual() = when (this) {
        CommandType.RING -> EventVisual.RING
        CommandType.REQUEST_LOCATION -> EventVisual.WHERE
        CommandType.REQUEST_PHOTO -> EventVisual.PHOTO
    }

    /**
     * Builds the line for a finished command: the title is the result word and the detail is "for
     * <member>".
     */
    private fun commandResult(p: EventPayload.CommandFinished): EventLine {
        val who = UiText.res(R.string.ev_res_for, p.memberName)
        val visual = p.commandType.visual()
        // Cancellation is handled here before the per-type mapping, for every command type. The
        // inner `when`s below therefore never see CANCELLED.
        if (p.state == CommandState.CANCELLED)
            return EventLine(visual, Tone.NEUTRAL,
                UiText.res(R.string.ev_res_cancelled), who)
        // Each command type maps COMPLETED and DECLINED to their own strings. Any other state
        // falls to that type's "no answer" string with a neutral tone.
        val (tone, word) = when (p.commandType) {
            CommandType.RING -> when (p.state) {
                // Only `found` equal to false turns a completed ring into "no answer". Any other
                // value reports the device as found, with the OK tone.
                CommandState.COMPLETED -> if (p.found == false) Tone.NEUTRAL to
                    R.string.ev_res_ring_no_answer else Tone.OK to R.string.ev_res_ring_found
                CommandState.DECLINED -> Tone.NEUTRAL to R.string.ev_res_ring_stopped
                else -> Tone.NEUTRAL to R.string.ev_res_ring_no_answer
            }
            CommandType.REQUEST_LOCATION -> when (p.state) {
                CommandState.COMPLETED -> Tone.OK to R.string.ev_res_where_sent
                CommandState.DECLINED -> Tone.NEUTRAL to R.string.ev_res_where_declined
                else -> Tone.NEUTRAL to R.string.ev_res_where_no_answer
            }
            CommandType.REQUEST_PHOTO -> when (p.state) {
                CommandState.COMPLETED -> Tone.OK to R.string.ev_res_photo_sent
                CommandState.DECLINED -> Tone.NEUTRAL to R.string.ev_res_photo_declined
                else -> Tone.NEUTRAL to R.string.ev_res_photo_no_answer
            }
        }
        // The result word goes in the title slot and the member line in the detail slot.
        return EventLine(visual, tone, UiText.res(word), who)
    }

    /**
     * Also supplies the mood word that fills the placeholder in the mood-logged title inside
     * `present`.
     */
    fun moodWord(mood: Mood): UiText = UiText.res(when (mood) {
        Mood.GOOD -> R.string.mood_good
        Mood.OKAY -> R.string.mood_okay
        Mood.BAD -> R.string.mood_bad
    })

    /**
     * Gives the resolution text for an SOS. The resolver's name is added only when it has visible
     * characters.
     */
    fun outcomeText(outcome: SosOutcome, by: String?): UiText {
        val what = UiText.res(when (outcome) {
            SosOutcome.OK -> R.string.sos_outcome_ok
            SosOutcome.FALSE_ALARM -> R.string.sos_outcome_false_alarm
            SosOutcome.HELPED -> R.string.sos_outcome_helped
            SosOutcome.OTHER -> R.string.sos_outcome_other
        })
        // A null, empty or whitespace-only name returns the bare outcome text. Otherwise the
        // outcome UiText itself is passed as a format argument to the "by" string, together with
        // the name.
        return if (by.isNullOrBlank()) what
        else UiText.res(R.string.sos_outcome_by, what, by)
    }
}
