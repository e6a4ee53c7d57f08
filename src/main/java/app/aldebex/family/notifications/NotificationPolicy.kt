package app.aldebex.family.notifications

import app.aldebex.family.data.settings.NotificationPrefs
import app.aldebex.model.ActorKind
import app.aldebex.model.CommandState
import app.aldebex.model.DoseState
import app.aldebex.model.Event
import app.aldebex.model.EventPayload
import app.aldebex.model.LinkChange
import app.aldebex.model.MessageDirection
import app.aldebex.model.Mood
import app.aldebex.model.ProposalStatus
import app.aldebex.model.TalkAccessChange

/**
 * The push policy: decides which events earn a notification, and on which
 * channel. **Total** — a new [EventPayload] subtype is a compile error
 * here, so nothing arrives silently dropped (or promoted) by accident.
 */
object NotificationPolicy {

    /** The channel to notify on, or null for no notification. */
    fun decide(
        event: Event,
        me: Me,
        prefs: NotificationPrefs,
    ): NotifChannel? {
        // Counts as mine only for a family actor with my id, so a non-family actor whose id string
        // equals mine is never treated as my own act.
        val byMe = event.actor.kind == ActorKind.FAMILY &&
            event.actor.id == me.userId

        // An SOS ignores every pref and who raised it, so it notifies even when all toggles are
        // off.
        return when (val p = event.payload) {
            // The SOS cannot wait for a sync.
            is EventPayload.SosRaised -> NotifChannel.SOS

            is EventPayload.SosAcked ->
                if (p.memberId != me.userId && prefs.family) NotifChannel.GENERAL else null
            // An incident resolved by someone else. Own acts echo back.
            is EventPayload.SosResolved ->
                if (!byMe && prefs.family) NotifChannel.GENERAL else null
            // Alerts.
            is EventPayload.ZoneEntered -> if (prefs.zones) NotifChannel.ALERTS else null
            is EventPayload.ZoneExited -> if (prefs.zones) NotifChannel.ALERTS else null
            is EventPayload.DoseLogged ->
                if (p.state == DoseState.UNLOGGED && prefs.meds) NotifChannel.ALERTS else null
            is EventPayload.DoseMissed -> if (prefs.meds) NotifChannel.ALERTS else null
            is EventPayload.BatteryLow -> if (prefs.device) NotifChannel.ALERTS else null
            // A plan firing and the family's own uploads are routine.
            is EventPayload.PlanFired, is EventPayload.UploadAdded, is EventPayload.UploadReady -> null

            // General.
            is EventPayload.MoodLogged ->
                if (p.mood == Mood.BAD && prefs.mood) NotifChannel.GENERAL else null
            is EventPayload.DeviceOffline -> if (prefs.device) NotifChannel.GENERAL else null
            // Setup problems that need attention.
            is EventPayload.SetupHealthChanged ->
                if (prefs.device && p.needsAttention.isNotEmpty()) NotifChannel.GENERAL else null
            // A pending change about my senior settled.
            is EventPayload.CommandFinished ->
                if (me.owns(p.memberId, p.memberName) &&
                    (p.state == CommandState.COMPLETED || p.state == CommandState.DECLINED) &&
                    prefs.family
                ) {
                    NotifChannel.GENERAL
                } else {
                    null
                }
            is EventPayload.ProposalDecided ->
                if (me.owns(p.memberId, p.memberName) &&
                    (
                        p.status == ProposalStatus.APPLIED ||
                            p.status == ProposalStatus.REJECTED ||
                            p.status == ProposalStatus.FAILED
                        ) &&
                    prefs.family
                ) {
                    // Unlike a command, a failed proposal also notifies, alongside applied and
                    // rejected.
                    NotifChannel.GENERAL
                } else {
                    null
                }
            // A sharing change that touches me. Someone else's link is not mine
            // to be buzzed about.
            is EventPayload.LinkChanged ->
                if (p.memberId == me.userId &&
                    (
                        p.change == LinkChange.REVOKED ||
                            p.change == LinkChange.GRANTS_CHANGED ||
                            p.change == LinkChange.APPROVED
                        )
                ) {
                    // No pref gates this branch, so a matching link change notifies even with
                    // family alerts off.
                    NotifChannel.GENERAL
                } else {
                    null
                }
            // Only a message from the senior notifies; a message I wrote must
            // not re-ping me.
            is EventPayload.MessageSent ->
                if (p.direction == MessageDirection.FROM_SENIOR && prefs.family) NotifChannel.GENERAL else null

            // A talk-access change about me that is not a request. Another
            // member's change is no news.
            is EventPayload.TalkAccessChanged ->
                if (p.memberId == me.userId &&
                    p.change != TalkAccessChange.ASKED && prefs.family
                ) {
                    // A request (ASKED) is excluded; every other change about me notifies when
                    // family alerts are on.
                    NotifChannel.GENERAL
                } else {
                    null
                }

            // A finished talk session never notifies.
            is EventPayload.TalkSessionLogged -> null

            // Never notify.
            is EventPayload.ProposalCreated,
            is EventPayload.CommandIssued,
            is EventPayload.ConfigChanged,
            is EventPayload.ZoneChanged,
            EventPayload.Unknown,
            -> null
        }
    }

    /**
     * Who I am. Identity is `memberId` when the payload carries it, and the
     * display name as the fallback.
     */
    data class Me(
        val userId: String?,
        val displayName: String?,
    ) {
        fun owns(
            memberId: String?,
            memberName: String,
        ): Boolean = if (memberId != null) {
            // When the payload has an id, only the id decides; with no userId of my own, nothing
            // with an id is ever mine.
            userId != null && memberId == userId
        } else {
            // Name fallback: two members with the same display name both count as owner.
            displayName != null && memberName == displayName
        }
    }
}
