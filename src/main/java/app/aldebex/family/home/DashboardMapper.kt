package app.aldebex.family.home

import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.SeniorTime
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.CommandsRepository
import app.aldebex.family.timeline.Tone
import app.aldebex.model.Command
import app.aldebex.model.CommandResult
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.GrantSet
import app.aldebex.model.LocationMode
import app.aldebex.model.Scope
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosStatus

/**
 * [SeniorSummary] + grants + latest [Command]s → what the family dashboard
 * draws. The strings are picked here, as [UiText].
 */
internal object DashboardMapper {

    /**
     * One minute in milliseconds, for the recentMs windows below.
     */
    private const val MIN = 60_000L

    /**
     * After this, an "online" status that is no longer being refreshed is shown
     * by its age instead.
     */
    const val PRESENCE_FRESH_MS = 120_000L

    /**
     * [connected]: whether updates from the senior are arriving now. When they
     * are not and the last "online" status is older than [PRESENCE_FRESH_MS],
     * that status's age is shown instead of "online".
     */
    fun hero(s: SeniorSummary, now: Long, connected: Boolean = true): HeroUi {
        val st = s.status
        val grants = GrantSet(s.link.grants, now)
        val zone = SeniorTime.zone(s)
        // The label uses the form of address when one is set, else the display name. No label
        // means no local-time line.
        val local = SeniorTime.label(zone, now, s.addressAs.ifBlank { s.displayName })

        val presence =
            when {
                st == null -> PresenceUi.Unknown
                // Staleness only overrides "online" while updates are not arriving. For example,
                // with generatedAt 180_000 ms before now, 180_000 > PRESENCE_FRESH_MS, so the line
                // reads "as of 3 min" instead of "online". While connected, "online" stays however
                // old it is.
                st.online && !connected && now - st.generatedAt > PRESENCE_FRESH_MS ->
                    PresenceUi.LastSeen(UiText.res(R.string.home_as_of, Formats.relative(st.generatedAt, now)))
                st.online -> PresenceUi.Online
                st.lastSeenAt != null ->
                    PresenceUi.LastSeen(UiText.res(R.string.home_last_seen, Formats.relative(st.lastSeenAt!!, now)))
                else -> PresenceUi.Unknown
            }

        // Battery is shown only when the status reports a level; a missing charging flag counts as
        // not charging.
        val battery = st?.let { ss -> ss.battery?.let { BatteryUi(it, ss.charging == true) } }

        // Meds: hidden only when there is no digest and no medication grant.
        // Grant but no digest yet → NoneToday.
        val meds =
            when {
                st?.medsToday == null && !grants.isOn(Scope.MEDS_VIEW) -> MedsUi.Hidden
                st?.medsToday == null -> MedsUi.NoneToday
                // A digest with zero doses today shows NoneToday rather than an empty ring.
                st.medsToday!!.total == 0 -> MedsUi.NoneToday
                else -> {
                    val mt = st.medsToday!!
                    MedsUi.Ring(
                        taken = mt.taken,
                        total = mt.total,
                        unlogged = mt.unlogged,
                        upcoming = mt.upcoming,
                        nextDue =
                            mt.nextDueAt
                                ?.let { UiText.res(R.string.home_meds_next, Formats.clock(it, zone)) },
                    )
                }
            }

        // The digest has no date: a mood left on an earlier day is still in
        // `st.lastMood`. It counts as NOT YET unless it is from the senior's today.
        val mood =
            when {
                !grants.isOn(Scope.MOOD_VIEW) && st?.lastMood == null -> MoodUi.Hidden
                st?.lastMood == null -> MoodUi.NotYet
                Formats.localDate(st.lastMood!!.at, zone) != Formats.localDate(now, zone) -> MoodUi.NotYet
                else -> MoodUi.Answered(st.lastMood!!.mood, UiText.raw(Formats.relative(st.lastMood!!.at, now, zone)))
            }

        // A mode reported in the status wins over the one derived from the grants.
        val locMode = st?.location?.mode ?: grants.locationMode()

        // Tone is chosen here: the status only says how many items need attention.
        val health =
            st?.setupHealth?.let { sh ->
                if (sh.needsAttention.isEmpty()) LineUi(UiText.res(R.string.home_health_ok), null, Tone.OK)
                else LineUi(UiText.res(R.string.home_health_attention, sh.needsAttention.size), null, Tone.WAIT)
            }

        // A status has arrived, but it carries neither battery nor setup health.
        val hasDigest = st != null && st.battery == null && st.setupHealth == null

        return HeroUi(
            seniorId = s.seniorId,
            name = s.addressAs.ifBlank { s.displayName },
            fullName = s.displayName,
            relation = s.link.relationLabel,
            presence = presence,
            battery = battery,
            statusHidden = hasDigest,
            meds = meds,
            mood = mood,
            location = locationLine(s, now),
            locationMode = locMode,
            health = health,
            sos = st?.activeSos?.takeIf { it.status != SosStatus.RESOLVED },
            seniorClock = local?.let { UiText.res(R.string.home_senior_clock, Formats.clock(now, zone), it) },
        )
    }

    /**
     * The hero's location line: the named place of the last fix, or why there
     * is no place to show.
     */
    fun locationLine(s: SeniorSummary, now: Long): LineUi {
        val st = s.status
        val loc = st?.location
        // Same precedence as in hero(): the reported mode first, then the grants at `now`.
        val mode = loc?.mode ?: GrantSet(s.link.grants, now).locationMode()
        val fix = loc?.lastFix

        return when (mode) {
            LocationMode.OFF ->
                LineUi(UiText.res(R.string.home_loc_off), UiText.res(R.string.home_loc_off_detail), Tone.NEUTRAL)
            LocationMode.SOS_ONLY ->
                LineUi(UiText.res(R.string.home_loc_sos_only), UiText.res(R.string.home_loc_sos_only_detail), Tone.NEUTRAL)
            LocationMode.ASK, LocationMode.LIVE -> {
                if (fix == null) {
                    LineUi(
                        UiText.res(
                            if (mode == LocationMode.ASK) R.string.home_loc_ask_none
                            else R.string.home_loc_live_none
                        ),
                        null,
                        Tone.NEUTRAL,
                    )
                } else {
                    val place = loc?.zoneName?.let { UiText.raw(it) } ?: UiText.res(R.string.home_loc_outside)
                    val age = Formats.relative(fix.at, now)
                    // Inside a named zone the line is OK; a fix outside every zone is only INFO.
                    LineUi(place, UiText.raw(age), if (loc?.zoneName != null) Tone.OK else Tone.INFO)
                }
            }
        }
    }

    /**
     * The state of every quick action on the dashboard. Actions the senior has
     * not granted are returned as disabled, with the reason.
     */
    fun quickActions(s: SeniorSummary, latest: Map<CommandType, Command>, now: Long): Map<QuickAction, ActionState> {
        val g = GrantSet(s.link.grants, now)
        val who = s.addressAs.ifBlank { s.displayName }

        val ring =
            if (!g.isOn(Scope.DEVICE_RING)) disabled(who, R.string.scope_device_ring)
            else commandState(latest[CommandType.RING], now, 10 * MIN) { cmd, st ->
                when (st) {
                    CommandState.PENDING -> ActionState.Busy(UiText.res(R.string.qa_ring_sending))
                    CommandState.DELIVERED, CommandState.AWAITING_SENIOR -> ActionState.Busy(UiText.res(R.string.qa_ring_ringing))
                    CommandState.COMPLETED -> {
                        // COMPLETED without a foundAt (or with a non-Ring result) reads as "no
                        // answer", not "found".
                        val found = (cmd.result as? CommandResult.Ring)?.foundAt
                        if (found != null) ActionState.Done(UiText.res(R.string.qa_ring_found, Formats.clock(found)))
                        else ActionState.Done(UiText.res(R.string.qa_ring_no_answer), false)
                    }
                    CommandState.DECLINED -> ActionState.Done(UiText.res(R.string.qa_ring_stopped), false)
                    else -> ActionState.Done(UiText.res(R.string.qa_ring_no_answer), false)
                }
            }

        val location =
            when (g.locationMode()) {
                LocationMode.OFF -> ActionState.Disabled(UiText.res(R.string.qa_where_off, who))
                LocationMode.SOS_ONLY -> ActionState.Disabled(UiText.res(R.string.qa_where_sos_only, who))
                // Live location needs no request, so no command is tracked and the action is
                // always ready.
                LocationMode.LIVE -> ActionState.Ready
                LocationMode.ASK ->
                    commandState(latest[CommandType.REQUEST_LOCATION], now, 30 * MIN) { cmd, st ->
                        when (st) {
                            CommandState.PENDING, CommandState.DELIVERED, CommandState.AWAITING_SENIOR ->
                                ActionState.Busy(UiText.res(R.string.qa_waiting_ok, who))
                            CommandState.COMPLETED -> ActionState.Done(UiText.res(R.string.qa_where_sent, Formats.clock(cmd.updatedAt)))
                            CommandState.DECLINED -> ActionState.Done(UiText.res(R.string.qa_where_declined), false)
                            else -> ActionState.Done(UiText.res(R.string.qa_no_answer), false)
                        }
                    }
            }

        val photo =
            if (!g.isOn(Scope.PHOTO_REQUEST)) disabled(who, R.string.scope_photo_request)
            else commandState(latest[CommandType.REQUEST_PHOTO], now, 60 * MIN) { cmd, st ->
                when (st) {
                    CommandState.PENDING, CommandState.DELIVERED, CommandState.AWAITING_SENIOR ->
                        ActionState.Busy(UiText.res(R.string.qa_waiting_ok, who))
                    CommandState.COMPLETED -> ActionState.Done(UiText.res(R.string.qa_photo_arrived, Formats.clock(cmd.updatedAt)))
                    CommandState.DECLINED -> ActionState.Done(UiText.res(R.string.qa_photo_declined), false)
                    else -> ActionState.Done(UiText.res(R.string.qa_no_answer), false)
                }
            }

        val voice =
            if (!g.isOn(Scope.ALBUM_SEND)) disabled(who, R.string.scope_album_send)
            else ActionState.Ready

        // linkedMapOf keeps insertion order, so iterating the result always yields CALL, RING,
        // WHERE, PHOTO, VOICE. CALL checks no grant and is always ready.
        return linkedMapOf(
            QuickAction.CALL to ActionState.Ready,
            QuickAction.RING to ring,
            QuickAction.WHERE to location,
            QuickAction.PHOTO to photo,
            QuickAction.VOICE to voice,
        )
    }

    private fun disabled(who: String, scopeLabel: Int): ActionState.Disabled =
        ActionState.Disabled(UiText.res(R.string.qa_disabled_reason, who, UiText.res(scopeLabel)))

    /**
     * One command's life → the button's state. `recentMs` is how long after a
     * final state its result stays shown; after that, and for a cancelled
     * command, the button is ready again.
     */
    private inline fun commandState(
        cmd: Command?,
        now: Long,
        recentMs: Long,
        map: (Command, CommandState) -> ActionState,
    ): ActionState {
        // No command of this type has been sent, so the button is ready.
        if (cmd == null) return ActionState.Ready
        // The state used is the one computed for `now`, and `map` receives that state.
        val state = CommandsRepository.effectiveState(cmd, now)
        // Age is measured from cmd.updatedAt, and only for final states; a pending command stays
        // busy however old it is. For example, with recentMs = 10 * MIN (600_000), a COMPLETED
        // ring updated 660_000 ms ago gives Ready.
        if (state.isFinal && now - cmd.updatedAt > recentMs) return ActionState.Ready
        // Checked after the age test, but either way a cancelled command never reaches `map`, so
        // the mappers need no CANCELLED branch.
        if (state == CommandState.CANCELLED) return ActionState.Ready
        return map(cmd, state)
    }
}
