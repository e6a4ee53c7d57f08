/*
 * Assembles a demo data set of seniors as seen by one family member, with every timestamp derived
 * from the single clock value now. A builder is created with now and the member's id and name;
 * build picks which seniors to assemble for a scenario, and newcomer, heartbeat and health can
 * also be called on their own. Each senior's config, events, commands, proposals, messages and
 * media carry ids that point at one another, and their times come from at and ago, so the whole
 * set moves with now. Event ids come from one counter shared by the builder, so they depend on
 * call order. The companion turns route keyframes into GPS fixes and offsets positions by metres.
 */
package app.aldebex.family.demo

import app.aldebex.designsystem.edition.Edition
import app.aldebex.designsystem.edition.EditionChild
import app.aldebex.engine.blueprint.AbilityProfile
import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.family.core.AppEdition
import app.aldebex.family.data.settings.DemoScenario
import app.aldebex.model.Actor
import app.aldebex.model.ActorKind
import app.aldebex.model.AddressForm
import app.aldebex.model.BlueprintOp
import app.aldebex.model.CheckState
import app.aldebex.model.Command
import app.aldebex.model.CommandResult
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.DoseState
import app.aldebex.model.EditMode
import app.aldebex.model.Event
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Grant
import app.aldebex.model.Heartbeat
import app.aldebex.model.Link
import app.aldebex.model.LinkChange
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationMode
import app.aldebex.model.LocationSource
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MedicationPlan
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.ModuleId
import app.aldebex.model.Mood
import app.aldebex.model.MoodCheckIn
import app.aldebex.model.NetworkType
import app.aldebex.model.Prefs
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.Reminder
import app.aldebex.model.ReminderKind
import app.aldebex.model.SafeZone
import app.aldebex.model.Schedule
import app.aldebex.model.Scope
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SetupCheck
import app.aldebex.model.SetupHealth
import app.aldebex.model.SetupHealthItem
import app.aldebex.model.SosAck
import app.aldebex.model.SosEvent
import app.aldebex.model.SosOutcome
import app.aldebex.model.SosStatus
import app.aldebex.model.SosTrigger
import app.aldebex.model.TimeOfDay
import app.aldebex.model.Weekday

import java.time.Instant
import java.time.ZoneId

import kotlin.random.Random

/**
 * Builds the in-memory demo world: whole [DemoSenior]s with config, events,
 * trail, zones, commands, proposals, messages and media.
 */
class DemoWorldBuilder(
    private val now: Long,
    private val me: Pair<String, String>,
    // Defaults to the edition the app is running as.
    private val edition: Edition? = AppEdition.current,
) {
    /**
     * The seniors' home zone. [now] stays UTC; only the wall-clock times
     * built by [at] are placed in this zone.
     */
    private val zone: ZoneId = Companion.SENIOR_ZONE

    /**
     * The first element of me is used as the member id in links, contacts, zones and commands, and
     * the second as the display name.
     */
    private val myId = me.first
    private val myName = me.second

    /** The named cast this world is built from ([DemoCast]). */
    private val cast = DemoCast.of(edition, myName)

    /**
     * Shared by every id call on this builder instance. A fresh builder restarts at 1000, so
     * building the same scenario twice with new builders gives the same ids.
     */
    private var seq = 1000

    /**
     * Returns the current counter, then advances it. The first event gets "evt_demo_1000", the
     * next "evt_demo_1001", and so on, in the order the ev calls run.
     */
    private fun id(prefix: String) = "${prefix}_demo_${seq++}"

    /**
     * Epoch-millis of the latest [hour]:[minute] in the seniors' zone that is not
     * after [now], moved back by [daysAgo] days.
     */
    fun at(hour: Int, minute: Int, daysAgo: Int = 0): Long {
        // The calendar date of now as seen in the seniors' zone, which can differ from the UTC
        // date near midnight.
        val date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val moment = date.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
        // If today's wall-clock time is still ahead of now, one day is taken off, so the result is
        // never later than now. With now at 10:00 local, at(20, 0) gives yesterday 20:00 and at(8,
        // 5) gives today 08:05. daysAgo then subtracts whole 24-hour blocks in milliseconds, not
        // calendar days.
        return (if (moment > now) moment - DAY else moment) - daysAgo * DAY
    }

    /**
     * A point exactly minutes before now, independent of wall-clock time. ago(55) is 3,300,000 ms
     * before now.
     */
    private fun ago(minutes: Int) = now - minutes * MIN

    /**
     * NEW_USER yields an empty list; newcomer is not part of any scenario here and must be
     * requested separately. The order of the calls matters, because maman() consumes event ids
     * before baba().
     */
    fun build(scenario: DemoScenario): List<DemoSenior> = when (scenario) {
        DemoScenario.TWO_SENIORS -> mutableListOf(maman(), baba())
        DemoScenario.ONE_SENIOR -> mutableListOf(maman())
        DemoScenario.NEW_USER -> mutableListOf()
    }

    /**
     * The link id is "lnk_" plus the senior id, matching the link id in the seniors' LinkChanged
     * events. Only an ACTIVE link carries its grants; any other status keeps them only as
     * requestedGrants. decidedAt is null while PENDING, and otherwise one hour after createdAt.
     */
    fun link(
        seniorId: String,
        seniorName: String,
        relation: String,
        status: LinkStatus,
        grants: List<Grant>,
        createdAt: Long,
    ) = Link(
        id = "lnk_$seniorId",
        seniorId = seniorId,
        memberId = myId,
        memberName = myName,
        memberPhoneMasked = "+98912***4567",
        seniorName = seniorName,
        relationLabel = relation,
        status = status,
        grants = if (status == LinkStatus.ACTIVE) grants else emptyList(),
        // the grants this member asked for.
        requestedGrants = grants,
        createdAt = createdAt,
        updatedAt = createdAt,
        decidedAt = if (status == LinkStatus.PENDING) null else createdAt + HOUR,
    )

    /**
     * The edition's children as contacts: the app's default member is the
     * emergency contact, the user takes the slot carrying their own name (or the
     * default member's), and the doctor closes the list.
     */
    private fun editionContacts(e: Edition): List<Contact> {
        // These are the edition's children, in the edition's own order; each child's index becomes
        // its contact order.
        val children: List<EditionChild> = e.children
        // If the default member is not among the children, indexOfFirst returns -1 and the
        // coercion falls back to the first child, so the emergency flag always lands on some entry
        // when children exist.
        val appChild = children.indexOfFirst { it.name == DemoCast.defaultMember(e) }.coerceAtLeast(0)
        // When the user's name matches no child, the user takes over the default member's slot.
        // That slot then becomes both the user's entry and the emergency contact.
        val mine = children.indexOfFirst { it.name == myName }.takeIf { it >= 0 } ?: appChild
        val emergency = appChild
        // Numbers are handed out by index modulo the list size, so a sixth child reuses the first
        // number.
        val phones = listOf("09121112233", "09122223344", "09124445566", "09125556677", "09127778899")
        return children.mapIndexed { i, child ->
            if (i == mine) {
                // The user's entry keeps the id "c-ali" in every edition, and its linkedMemberId
                // ties it to this bond.
                Contact("c-ali", myName, child.relation, listOf("09121234567"), order = i, isEmergency = i == emergency, linkedMemberId = myId)
            } else {
                // Ids are 1-based ("c-child-1" for index 0), and the user's slot is skipped, which
                // leaves a gap in the numbering. The doctor's order equals children.size, so it
                // always comes after every child. With no children at all, the list holds only the
                // doctor.
                Contact("c-child-${i + 1}", child.name, child.relation, listOf(phones[i % phones.size]), order = i, isEmergency = i == emergency)
            }
        } + Contact("c-doctor", cast.doctor, "دکترم", listOf("02188776655"), order = children.size)
    }

    /**
     * Builds the fully seeded senior used by both populated scenarios. Its config, events,
     * commands, proposals, messages and media cross-reference one another by id, so renaming an id
     * means changing every place that uses it.
     */
    private fun maman(): DemoSenior {
        val sid = "sen_demo_maman"
        val addr = cast.address
        val daughter = cast.otherMember
        // The home position taken from DemoRoutes, shared by the home zone, the SOS location and
        // the DemoSenior's home field.
        val home = DemoRoutes.HOME
        val mosque = DemoRoutes.MOSQUE
        // The centre of the visit zone, as a latitude to longitude pair.
        val maryam = 35.7562 to 51.4105

        // Location is LIVE here, so heartbeat reports the background-location flag as true for
        // this senior.
        val grants = listOf(
            Grant.location(LocationMode.LIVE),
            Grant.toggle(Scope.PHOTO_REQUEST, true),
            Grant.toggle(Scope.DEVICE_RING, true),
            Grant.edit(Scope.CONTACTS_EDIT, EditMode.AUTO),
            Grant.edit(Scope.REMINDERS_EDIT, EditMode.ASK),
            Grant.edit(Scope.MEDS_EDIT, EditMode.ASK),
            Grant.edit(Scope.BLUEPRINT_PROPOSE, EditMode.ASK),
            Grant.edit(Scope.MODULES_TOGGLE, EditMode.ASK),
            Grant.toggle(Scope.STATUS_VIEW, true),
            Grant.toggle(Scope.MEDS_VIEW, true),
            Grant.toggle(Scope.MOOD_VIEW, true),
            Grant.toggle(Scope.ALERTS_SOS, true),
            Grant.toggle(Scope.ALBUM_SEND, true),
        )

        // The same prefs object goes into both the blueprint composition and the config, so the
        // two agree on the address form.
        val prefs = Prefs(
            addressAs = addr,
        )
        // The blueprint version matches the config version below (14).
        val bp = BlueprintEngine
            .compose(AbilityProfile.fromLevels(vision = 0, hearing = 0, motor = 0, cognition = 0, literacy = 1, digital = 0), prefs)
            .copy(version = 14)

        // One of the contacts has been added by the bond, so the proposal
        // below has a contact to upsert.
        val contacts = if (edition != null) editionContacts(edition) else listOf(
            Contact("c-maryam", "مریم", "دخترم", listOf("09121112233"), aliases = listOf("مری"), order = 0, isEmergency = true),
            Contact("c-ali", myName, "پسرم", listOf("09121234567"), linkedMemberId = myId, order = 1),
            Contact("c-doctor", "دکتر رضایی", "دکترم", listOf("02188776655"), order = 2),
            Contact("c-sara", "سارا", "نوه\u200cام", listOf("09127778899"), order = 3),
        )
        // The contact the applied upsert proposal refers to. With an edition, this is the last
        // "c-child-" entry, or the doctor if the user took the only child slot. Without an
        // edition, no id has that prefix, so it is the last fallback contact.
        val added = contacts.lastOrNull { it.id.startsWith("c-child-") } ?: contacts.last()

        // Three meds, each with its own colour; vitamin D only on Fridays.
        val meds = listOf(
            MedicationPlan(
                id = "med-bp", name = "قرص فشار", dose = "یک قرص",
                instructions = "بعد از صبحانه", schedule = Schedule(times = listOf(TimeOfDay(8, 0), TimeOfDay(20, 0))),
                color = "#E07A5F", important = true,
            ),
            MedicationPlan(
                id = "med-metformin", name = "متفورمین", dose = "نصف قرص",
                instructions = "بعد از ناهار", schedule = Schedule(times = listOf(TimeOfDay(13, 0))),
                color = "#F2F2F2",
            ),
            MedicationPlan(
                id = "med-vitd", name = "ویتامین د", dose = "یک کپسول",
                instructions = "با غذا", schedule = Schedule(times = listOf(TimeOfDay(10, 0)), days = setOf(Weekday.FRI)),
                color = "#F0A63A",
            ),
        )
        // A doctor's appointment five days ahead and a daily afternoon walk.
        val reminders = listOf(
            Reminder(
                id = "rem-doctor", title = "وقت ${cast.doctor}", kind = ReminderKind.APPOINTMENT,
                schedule = Schedule(oneOffAt = at(10, 30) + 5 * DAY),
                note = "مطب، طبقهٔ دوم",
            ),
            Reminder("rem-walk", "پیاده\u200cروی عصر", ReminderKind.GENERAL, Schedule(times = listOf(TimeOfDay(17, 30)))),
        )

        // The version 14 comes after the applied proposal's appliedVersion 13, and the pending
        // proposal's baseVersion is 13. updatedAt is two days before now, near the time the
        // contact proposal was applied.
        val config = SeniorConfig(
            version = 14,
            contacts = contacts,
            reminders = reminders,
            medications = meds,
            prefs = prefs,
            blueprint = bp,
            updatedAt = now - 2 * DAY,
        )

        // Safe zones: home, the local mosque and the visit zone.
        val homeZoneId = "zon_demo_home"
        // A mutable list, so the demo can add or edit zones later. The home zone's id is reused by
        // the ZoneExited and ZoneEntered events.
        val zones = mutableListOf(
            SafeZone(
                id = homeZoneId, seniorId = sid, name = "خانه",
                lat = home.first, lon = home.second, radiusM = 150,
                createdBy = myId, createdAt = now - 9 * DAY, updatedAt = now - 9 * DAY,
            ),
            SafeZone(
                id = "zon_demo_mosque", seniorId = sid, name = "مسجد محل",
                lat = mosque.first, lon = mosque.second, radiusM = 80,
                createdBy = "usr_demo_sara", createdAt = now - 6 * DAY, updatedAt = now - 6 * DAY,
            ),
            SafeZone(
                id = "zon_demo_maryam", seniorId = sid, name = cast.visitZone,
                lat = maryam.first, lon = maryam.second, radiusM = 200,
                createdBy = myId, createdAt = now - 4 * DAY, updatedAt = now - 4 * DAY,
            ),
        )

        // Seed 7 makes the jitter repeatable for a given now.
        val trail = interpolate(DemoRoutes.dayKeyframes(), seed = 7, now = now)
        // interpolate orders its output newest last, so this is the most recent fix, which becomes
        // lastFix.
        val lastSeen = trail.last()

        // Events: today's doses, mood and trip to the mosque, plus the days
        // behind it — a missed dose, a ring, proposals, a battery warning, a
        // false-alarm SOS and the approved link.
        val events = mutableListOf(
            ev(sid, at(8, 5), Actor(ActorKind.SENIOR, sid, addr),
                EventPayload.DoseLogged("dl-1", "med-bp", "قرص فشار", at(8, 0), DoseState.TAKEN)),
            ev(sid, at(9, 15), Actor(ActorKind.SENIOR, sid, addr),
                EventPayload.MoodLogged(Mood.GOOD)),
            ev(sid, ago(160), Actor.SYSTEM, EventPayload.ZoneExited(homeZoneId, "خانه")),
            ev(sid, ago(130), Actor.SYSTEM, EventPayload.ZoneEntered("zon_demo_mosque", "مسجد محل")),
            ev(sid, ago(100), Actor.SYSTEM, EventPayload.ZoneEntered(homeZoneId, "خانه")),
            ev(sid, ago(55), Actor(ActorKind.SENIOR, sid, addr),
                EventPayload.MessageSent("msg_demo_reply", MessageKind.VOICE, MessageDirection.FROM_SENIOR, addr)),
            ev(sid, at(13, 10), Actor(ActorKind.SENIOR, sid, addr),
                EventPayload.DoseLogged("dl-2", "med-metformin", "متفورمین", at(13, 0), DoseState.TAKEN)),
            // yesterday's evening dose went unlogged.
            ev(sid, at(20, 0, daysAgo = 1) + 31 * MIN, Actor.SYSTEM,
                EventPayload.DoseLogged("dl-0", "med-bp", "قرص فشار", at(20, 0, daysAgo = 1), DoseState.UNLOGGED)),
            // yesterday evening: Sara rang the device, and this phone drafted
            // the pending text-scale proposal.
            ev(sid, at(18, 29, daysAgo = 1), Actor(ActorKind.FAMILY, "usr_demo_sara", daughter),
                EventPayload.CommandIssued("cmd_demo_sara", CommandType.RING, daughter, "usr_demo_sara")),
            ev(sid, at(18, 30, daysAgo = 1), Actor(ActorKind.SENIOR, sid, addr),
                EventPayload.CommandFinished("cmd_demo_sara", CommandType.RING, CommandState.COMPLETED, daughter, "usr_demo_sara")),
            ev(sid, at(21, 15, daysAgo = 1), Actor(ActorKind.FAMILY, myId, myName),
                EventPayload.ProposalCreated("prp_demo_scale", myName, 1, true, myId)),
            ev(sid, at(22, 10, daysAgo = 1), Actor.SYSTEM, EventPayload.BatteryLow(14)),
            // two days ago: the contact proposal was applied, and battery
            // optimization turned up in the setup health.
            ev(sid, at(9, 40, daysAgo = 2), Actor(ActorKind.SENIOR, sid, addr),
                EventPayload.ProposalDecided("prp_demo_sara", ProposalStatus.APPLIED, myName, myId)),
            ev(sid, at(11, 0, daysAgo = 2), Actor.SYSTEM,
                EventPayload.SetupHealthChanged(listOf(SetupCheck.BATTERY_OPTIMIZATION))),
            // An SOS three days ago, resolved as a false alarm.
            ev(sid, at(16, 42, daysAgo = 3), Actor(ActorKind.SENIOR, sid, addr),
                EventPayload.SosRaised("sos_demo_old", SosTrigger.BUTTON, hasLocation = true)),
            ev(sid, at(16, 43, daysAgo = 3), Actor(ActorKind.FAMILY, "usr_demo_sara", daughter),
                EventPayload.SosAcked("sos_demo_old", "usr_demo_sara", daughter, "دارم میام")),
            ev(sid, at(16, 50, daysAgo = 3), Actor(ActorKind.SENIOR, sid, addr),
                EventPayload.SosResolved("sos_demo_old", SosOutcome.FALSE_ALARM, addr)),
            // The link approval, nine days ago.
            ev(sid, at(10, 0, daysAgo = 9), Actor(ActorKind.SENIOR, sid, addr),
                EventPayload.LinkChanged("lnk_$sid", myId, myName, LinkStatus.ACTIVE, LinkChange.APPROVED)),
        )

        // The photo the senior sent back for yesterday's check-in request.
        val checkinPhoto = MediaMeta(
            id = "med_demo_checkin_1", seniorId = sid, kind = MediaKind.PHOTO,
            purpose = MediaPurpose.PHOTO_CHECKIN, mimeType = "image/jpeg", sizeBytes = 120_000L,
            uploadedBy = Actor(ActorKind.SENIOR, sid, addr),
            createdAt = at(10, 14, daysAgo = 1), commandId = "cmd_demo_photo_1",
            widthPx = 1200, heightPx = 1600,
        )

        // Commands: one photo request answered, one declined.
        val commands = mutableListOf(
            Command(
                id = "cmd_demo_photo_1", seniorId = sid, type = CommandType.REQUEST_PHOTO,
                state = CommandState.COMPLETED, issuedBy = myId, issuedByName = myName,
                createdAt = at(10, 12, daysAgo = 1), expiresAt = at(10, 12, daysAgo = 1) + CommandType.REQUEST_PHOTO.ttlMs,
                updatedAt = at(10, 12, daysAgo = 1) + 30 * MIN,
                result = CommandResult.Photo(mediaId = checkinPhoto.id),
            ),
            Command(
                id = "cmd_demo_photo_0", seniorId = sid, type = CommandType.REQUEST_PHOTO,
                state = CommandState.DECLINED, issuedBy = myId, issuedByName = myName,
                createdAt = at(18, 5, daysAgo = 2), expiresAt = at(18, 5, daysAgo = 2) + CommandType.REQUEST_PHOTO.ttlMs,
                updatedAt = at(18, 5, daysAgo = 2) + 30 * MIN,
                reason = "الان نه",
            ),
        )

        // Proposals: one pending, one applied, one rejected.
        val proposals = mutableListOf(
            Proposal(
                id = "prp_demo_scale", seniorId = sid, createdBy = myId, createdByName = myName,
                baseVersion = 13,
                changes = listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetTypeScale(1.5f)))),
                note = "متن کمی درشت\u200cتر باشد بهتر می\u200cخوانی",
                status = ProposalStatus.PENDING, requiresApproval = true,
                approvalScopes = listOf(Scope.BLUEPRINT_PROPOSE),
                createdAt = at(21, 15, daysAgo = 1), updatedAt = at(21, 15, daysAgo = 1),
            ),
            Proposal(
                id = "prp_demo_sara", seniorId = sid, createdBy = myId, createdByName = myName,
                baseVersion = 12,
                changes = listOf(ConfigChange.ContactUpsert(added)),
                note = null,
                status = ProposalStatus.APPLIED, requiresApproval = false,
                approvalScopes = emptyList(),
                createdAt = at(9, 38, daysAgo = 2), updatedAt = at(9, 40, daysAgo = 2),
                decidedAt = at(9, 40, daysAgo = 2),
                appliedVersion = 13,
            ),
            // Rejected: it never touched the senior's config.
            Proposal(
                id = "prp_demo_assistant", seniorId = sid, createdBy = myId, createdByName = myName,
                baseVersion = 11,
                changes = listOf(ConfigChange.ModuleSet(ModuleId.ASSISTANT, enabled = false)),
                note = null,
                status = ProposalStatus.REJECTED, requiresApproval = true,
                approvalScopes = listOf(Scope.MODULES_TOGGLE),
                createdAt = at(19, 0, daysAgo = 4), updatedAt = at(8, 30, daysAgo = 3),
                decidedAt = at(8, 30, daysAgo = 3),
                decisionReason = "دستیار را لازم دارم",
            ),
        )

        // Media: the check-in photo, two album photos and a voice note each way.
        val media = mutableListOf(
            checkinPhoto,
            MediaMeta(
                id = "med_demo_album_1", seniorId = sid, kind = MediaKind.PHOTO,
                purpose = MediaPurpose.ALBUM, mimeType = "image/jpeg", sizeBytes = 210_000L,
                uploadedBy = Actor(ActorKind.FAMILY, myId, myName), createdAt = at(17, 20, daysAgo = 2),
                widthPx = 1600, heightPx = 1200,
            ),
            MediaMeta(
                id = "med_demo_album_2", seniorId = sid, kind = MediaKind.PHOTO,
                purpose = MediaPurpose.ALBUM, mimeType = "image/jpeg", sizeBytes = 190_000L,
                uploadedBy = Actor(ActorKind.FAMILY, myId, myName), createdAt = at(12, 5, daysAgo = 5),
                widthPx = 1600, heightPx = 1200,
            ),
            MediaMeta(
                id = "med_demo_voice_1", seniorId = sid, kind = MediaKind.VOICE,
                purpose = MediaPurpose.VOICE_NOTE, mimeType = "audio/wav", sizeBytes = 80_000L,
                uploadedBy = Actor(ActorKind.FAMILY, myId, myName), createdAt = at(20, 40, daysAgo = 1),
                durationMs = 6_000L,
            ),
            MediaMeta(
                id = "med_demo_reply_1", seniorId = sid, kind = MediaKind.VOICE,
                purpose = MediaPurpose.VOICE_NOTE, mimeType = "audio/wav", sizeBytes = 80_000L,
                uploadedBy = Actor(ActorKind.SENIOR, sid, addr), createdAt = ago(55),
                durationMs = 8_000L,
            ),
        )

        // Messages — text, voice and photo, in both directions, spread over
        // several days.
        val messages = mutableListOf(
            FamilyMessage(
                id = "msg_demo_reply", seniorId = sid, direction = MessageDirection.FROM_SENIOR,
                kind = MessageKind.VOICE, fromId = sid, fromName = addr, toMemberId = myId,
                mediaId = "med_demo_reply_1", durationMs = 8_000L,
                createdAt = ago(55),
            ),
            FamilyMessage(
                id = "msg_demo_voice", seniorId = sid, direction = MessageDirection.TO_SENIOR,
                kind = MessageKind.VOICE, fromId = myId, fromName = myName,
                mediaId = "med_demo_voice_1", durationMs = 6_000L,
                createdAt = at(20, 40, daysAgo = 1), readAt = at(21, 2, daysAgo = 1),
            ),
            FamilyMessage(
                id = "msg_demo_text", seniorId = sid, direction = MessageDirection.TO_SENIOR,
                kind = MessageKind.TEXT, fromId = myId, fromName = myName,
                text = "عصر میام پیشت، چیزی لازم نداری؟",
                createdAt = at(14, 10, daysAgo = 1), readAt = at(14, 30, daysAgo = 1),
            ),
            FamilyMessage(
                id = "msg_demo_photo", seniorId = sid, direction = MessageDirection.TO_SENIOR,
                kind = MessageKind.PHOTO, fromId = myId, fromName = myName,
                text = "نوه\u200cات امروز اولین قدم را برداشت",
                mediaId = "med_demo_album_1", createdAt = at(17, 20, daysAgo = 2),
                readAt = at(17, 45, daysAgo = 2),
            ),
        )

        // The link's createdAt is one hour before the approval event at 10:00 nine days ago, and
        // link adds HOUR for decidedAt, so the decision time lines up with that event. In the
        // MedsCount, at(20, 0) is never after now, so the day is added unless it equals now: at
        // 10:00 it gives tonight's 20:00, and at exactly 20:00 it gives now.
        return DemoSenior(
            id = sid,
            displayName = cast.displayName,
            addressAs = addr,
            link = link(sid, cast.displayName, cast.relation, LinkStatus.ACTIVE, grants, createdAt = at(10, 0, daysAgo = 9) - HOUR),
            config = config,
            battery = 64,
            charging = false,
            online = true,
            lastSeenAt = ago(2),
            setupHealth = health(missing = setOf(SetupCheck.BATTERY_OPTIMIZATION)),
            meds = MedsCount(3, 2, 0, 0, 0, 1, at(20, 0) + if (at(20, 0) < now) DAY else 0L),
            mood = MoodCheckIn("mood-1", Mood.GOOD, at(9, 15)),
            home = home,
            lastFix = lastSeen,
            trail = trail.toMutableList(),
            zones = zones,
            events = events,
            commands = commands,
            proposals = proposals,
            messages = messages,
            sos = mutableListOf(
                SosEvent(
                    id = "sos_demo_old", seniorId = sid, clientId = "c-sos-1",
                    raisedAt = at(16, 42, daysAgo = 3), trigger = SosTrigger.BUTTON,
                    status = SosStatus.RESOLVED,
                    location = LocationFix(home.first + 0.0003, home.second + 0.0002, 20f, at(16, 42, daysAgo = 3), LocationSource.GPS),
                    acks = listOf(SosAck("usr_demo_sara", daughter, at(16, 43, daysAgo = 3), "دارم میام")),
                    resolvedAt = at(16, 50, daysAgo = 3),
                    resolvedBy = Actor(ActorKind.SENIOR, sid, addr),
                    outcome = SosOutcome.FALSE_ALARM,
                ),
            ),
            media = media,
        )
    }

    /**
     * Builds the second, sparser senior: offline, with no trail, proposals, messages, SOS history
     * or media. Its location comes only from one completed location request.
     */
    private fun baba(): DemoSenior {
        val sid = "sen_demo_baba"
        // A fixed home point for this senior; its safe zone is centred on it and the last fix is
        // placed just beside it.
        val home = 35.7012 to 51.4221

        // Different grants and ability levels than Maman's, on purpose.
        val grants = listOf(
            Grant.location(LocationMode.ASK),
            Grant.toggle(Scope.PHOTO_REQUEST, true),
            Grant.toggle(Scope.DEVICE_RING, true),
            Grant.edit(Scope.CONTACTS_EDIT, EditMode.ASK),
            Grant.edit(Scope.REMINDERS_EDIT, EditMode.AUTO),
            Grant.edit(Scope.MEDS_EDIT, EditMode.AUTO),
            Grant.edit(Scope.BLUEPRINT_PROPOSE, EditMode.ASK),
            Grant.edit(Scope.MODULES_TOGGLE, EditMode.OFF),
            Grant.toggle(Scope.STATUS_VIEW, true),
            Grant.toggle(Scope.MEDS_VIEW, true),
            Grant.toggle(Scope.MOOD_VIEW, false),
            Grant.toggle(Scope.ALERTS_SOS, true),
            Grant.toggle(Scope.ALBUM_SEND, true),
        )

        // The blueprint's version 6 matches the config version below, and it is composed from the
        // same prefs values.
        val bp = BlueprintEngine.compose(
            AbilityProfile.fromLevels(vision = 1, hearing = 0, motor = 2, cognition = 1, literacy = 1, digital = 2),
            Prefs(addressAs = cast.secondAddress, addressForm = AddressForm.TO),
        ).copy(version = 6)

        // Baba's contacts: the user and his wife, both favorites.
        val contacts = listOf(
            Contact("b-ali", this.myName, cast.memberToSecond, listOf("09121234567"), linkedMemberId = this.myId, order = 0, isEmergency = true),
            Contact("b-maman", "ملوک", "همسرم", listOf("09123334455"), order = 1, isEmergency = true),
        )
        // Two plans: a morning heart pill and a lunchtime sugar pill.
        val plans = listOf(
            MedicationPlan("bmed-heart", "قرص قلب", "یک قرص", "صبح ناشتا", Schedule(times = listOf(TimeOfDay(8, 0))), color = "#7A4B9A", important = true),
            MedicationPlan("bmed-sugar", "قرص قند", "یک قرص", "بعد از ناهار", Schedule(times = listOf(TimeOfDay(13, 30))), color = "#2C7FB8"),
        )
        // No reminders are passed here, unlike maman().
        val config = SeniorConfig(
            version = 6, contacts = contacts, medications = plans,
            prefs = Prefs(addressAs = cast.secondAddress, addressForm = AddressForm.TO),
            blueprint = bp, updatedAt = now - 5 * DAY,
        )

        // Timestamped at 18:00 yesterday, the same moment the location command finished, and the
        // same object is stored as that command's result.
        val lastFix = LocationFix(home.first + 0.0001, home.second - 0.0002, 35f, at(18, 0, daysAgo = 1), LocationSource.NETWORK)

        // The link's createdAt is one hour before the approval event at 09:00 five days ago, so
        // decidedAt matches that event. The unlogged heart-pill event uses minOf because at(8, 0)
        // plus 32 minutes can pass now: with now at 08:10 it would be 08:32, so the event is
        // stamped 08:10 instead. lastSeenAt and the DeviceOffline event share ago(130).
        return DemoSenior(
            id = sid, displayName = "حسین رضایی", addressAs = cast.secondAddress,
            link = link(sid, "حسین رضایی", cast.secondRelation, LinkStatus.ACTIVE, grants, at(9, 0, daysAgo = 5) - HOUR),
            config = config,
            battery = 23,
            charging = false,
            online = false, // the offline specimen
            lastSeenAt = ago(130), // just past two hours ago
            setupHealth = health(missing = setOf(SetupCheck.NOTIFICATIONS), degraded = setOf(SetupCheck.EXACT_ALARMS)),
            meds = MedsCount(2, 1, 0, 0, 1, 0, null),
            mood = MoodCheckIn("bmood", Mood.OKAY, at(9, 30)),
            home = home,
            lastFix = lastFix,
            trail = mutableListOf(),
            zones = mutableListOf(
                SafeZone("zon_demo_bhome", sid, "خانه", home.first, home.second, 120, myId, now - 4 * DAY, now - 4 * DAY),
            ),
            events = mutableListOf(
                ev(sid, minOf(at(8, 0) + 32 * MIN, now), Actor.SYSTEM,
                    EventPayload.DoseLogged("bdl-1", "bmed-heart", "قرص قلب", at(8, 0), DoseState.UNLOGGED)),
                ev(sid, at(13, 42), Actor(ActorKind.SENIOR, sid, cast.secondAddress),
                    EventPayload.DoseLogged("bdl-2", "bmed-sugar", "قرص قند", at(13, 30), DoseState.TAKEN)),
                ev(sid, ago(130), Actor.SYSTEM, EventPayload.DeviceOffline(ago(130))),
                ev(sid, at(17, 58, daysAgo = 1), Actor(ActorKind.FAMILY, myId, myName),
                    EventPayload.CommandIssued("cmd_demo_bwhere", CommandType.REQUEST_LOCATION, myName, myId)),
                ev(sid, at(18, 0, daysAgo = 1), Actor(ActorKind.SENIOR, sid, cast.secondAddress),
                    EventPayload.CommandFinished("cmd_demo_bwhere", CommandType.REQUEST_LOCATION, CommandState.COMPLETED, myName, myId)),
                ev(sid, at(12, 0, daysAgo = 2), Actor.SYSTEM,
                    EventPayload.SetupHealthChanged(listOf(SetupCheck.NOTIFICATIONS, SetupCheck.EXACT_ALARMS))),
                ev(sid, at(9, 0, daysAgo = 5), Actor(ActorKind.SENIOR, sid, cast.secondAddress),
                    EventPayload.LinkChanged("lnk_$sid", myId, myName, LinkStatus.ACTIVE, LinkChange.APPROVED)),
            ),
            commands = mutableListOf(
                Command("cmd_demo_bwhere", sid, CommandType.REQUEST_LOCATION, CommandState.COMPLETED, myId, myName,
                    createdAt = at(17, 58, daysAgo = 1),
                    expiresAt = at(17, 58, daysAgo = 1) + CommandType.REQUEST_LOCATION.ttlMs,
                    updatedAt = at(18, 0, daysAgo = 1),
                    result = CommandResult.Location(lastFix)),
            ),
            proposals = mutableListOf(),
            messages = mutableListOf(),
            sos = mutableListOf(),
            media = mutableListOf(),
        )
    }

    /**
     * A senior who has just been invited: the link is still pending and
     * nothing has been seeded for them yet.
     */
    fun newcomer(relation: String, requested: List<Grant>): DemoSenior {
        // The same fixed id on every call, so adding two newcomers yields two seniors with one id.
        val sid = "sen_demo_new"
        val home = 35.7152 to 51.4048
        // The blueprint's version 2 matches the config version below.
        val bp = BlueprintEngine.compose(
            AbilityProfile.fromLevels(vision = 0, hearing = 1, motor = 0, cognition = 2, literacy = 0, digital = 0),
            Prefs(addressAs = "خانم\u200cجان"),
        ).copy(version = 2)

        // The link is created PENDING with the requested grants, so link() stores them only as
        // requestedGrants and keeps grants empty. As a result, heartbeat reports no background
        // location for this senior. Every history list starts empty and mutable, ready for the
        // demo to fill in.
        return DemoSenior(
            id = sid, displayName = "پروین احمدی", addressAs = "خانم\u200cجان",
            link = link(sid, "پروین احمدی", relation, LinkStatus.PENDING, requested, createdAt = now),
            config = SeniorConfig(
                version = 2,
                prefs = Prefs(addressAs = "خانم\u200cجان"), blueprint = bp,
                updatedAt = now,
            ),
            battery = 91,
            charging = true,
            online = true,
            lastSeenAt = now,
            setupHealth = health(),
            meds = MedsCount(0, 0, 0, 0, 0, 0, null),
            mood = null,
            home = home,
            lastFix = null,
            trail = mutableListOf(),
            zones = mutableListOf(),
            events = mutableListOf(),
            commands = mutableListOf(),
            proposals = mutableListOf(),
            messages = mutableListOf(),
            sos = mutableListOf(),
            media = mutableListOf(),
        )
    }

    /**
     * A device heartbeat for a demo senior, built from its demo state; the
     * background-location flag is set when any grant asks for live location.
     */
    fun heartbeat(s: DemoSenior): Heartbeat = Heartbeat(
        s.lastSeenAt, s.battery, s.charging, s.lastSeenAt,
        "0.1.0", if (s.id == "sen_demo_baba") "Android 10" else "Android 13",
        if (s.online) NetworkType.WIFI else NetworkType.NONE,
        s.setupHealth, s.link.grants
            .any { it.location == LocationMode.LIVE },
    )

    /**
     * Each call takes the next counter value, so event ids follow the order of the ev calls within
     * a list literal, not the events' timestamps.
     */
    private fun ev(seniorId: String, at: Long, actor: Actor, payload: EventPayload) =
        Event(id(prefix = "evt"), seniorId, at, actor, payload)

    /**
     * A setup health covering every check: [missing] and [degraded] as given,
     * background location not needed, everything else OK.
     */
    fun health(
        missing: Set<SetupCheck> = emptySet(),
        degraded: Set<SetupCheck> = emptySet(),
    ) = SetupHealth(items = SetupCheck.entries.map { check ->
        SetupHealthItem(
            check = check,
            state = when {
                // missing is checked first, so a check listed in both sets comes out MISSING.
                check in missing -> CheckState.MISSING
                // Reached only for checks that are not missing.
                check in degraded -> CheckState.DEGRADED
                // Background location defaults to NOT_NEEDED, but it still shows as MISSING or
                // DEGRADED if passed in one of the sets.
                check == SetupCheck.BACKGROUND_LOCATION -> CheckState.NOT_NEEDED
                else -> CheckState.OK
            },
        )
    })

    /**
     * Holds the time constants and route helpers, which need no builder state.
     */
    companion object {
        // 24 × 60 × 60 × 1000 ms. The builder subtracts whole multiples of this for daysAgo.
        const val DAY = 86_400_000L
        // 60 × 60 × 1000 ms.
        const val HOUR = 3_600_000L
        // 60 × 1000 ms; ago and interpolateFix convert minutes with it.
        const val MIN = 60_000L

        /** Version of the demo data set. */
        const val DATA_VERSION = 3

        /** The seniors' time zone, as IANA data. */
        val SENIOR_ZONE: ZoneId = ZoneId.of("Asia/Tehran")

        /**
         * Expands keyframes (minutes ago → position) into jittered fixes, newest
         * last: one every [moveStepMin] minutes while travelling between two
         * places, one every [stayStepMin] minutes while staying put.
         */
        fun interpolate(
            keyframes: List<Pair<Int, Pair<Double, Double>>>,
            seed: Int,
            now: Long = System.currentTimeMillis(),
            moveStepMin: Int = 1,
            stayStepMin: Int = 12,
        ): List<LocationFix> {
            // A seeded generator, so the same keyframes, seed and now always give identical fixes.
            val rnd = Random(seed)
            val out = mutableListOf<LocationFix>()
            // Sorted from most minutes ago to least, so output runs oldest to newest whatever
            // order the keyframes came in.
            val frames = keyframes.sortedByDescending { it.first }
            // Each adjacent pair is one segment. An empty or single-keyframe list has no segments
            // and goes straight to the final-frame step.
            frames.zipWithNext().forEach { (a, b) ->
                val (hA, pA) = a
                val (hB, pB) = b
                // Pair equality on exact doubles: two identical positions count as staying put,
                // and any difference counts as travel.
                val moving = pA != pB
                // For the pair (30, A) then (20, B) with A ≠ B, the step is moveStepMin, 1 by
                // default, giving fixes at minutes 30 through 21.
                val step = if (moving) moveStepMin else stayStepMin
                // The segment end hB is excluded by the loop, so each boundary minute is emitted
                // only once, by the segment that starts there.
                var min = hA
                // Two keyframes with the same minute value produce no fixes, so the division below
                // never runs with a zero denominator.
                while (min > hB) {
                    // The fraction of the segment already covered. At minute 27 on a segment from
                    // 30 to 20, t = 3 / 10 = 0.3, placing the fix 30% of the way from pA to pB.
                    val t = (hA - min).toDouble() / (hA - hB)
                    interpolateFix(
                        out,
                        rnd,
                        now,
                        min.toDouble(),
                        pA.first + (pB.first - pA.first) * t,
                        pA.second + (pB.second - pA.second) * t,
                        moving,
                    )
                    // The step can overshoot hB. A stay segment from 20 to 0 with step 12 emits
                    // minutes 20 and 8, then stops at -4.
                    min -= step
                }
            }
            // The newest keyframe is emitted once as a stationary fix, since no segment includes
            // its own end minute. For an empty list nothing is added.
            frames.lastOrNull()?.let { (h, p) ->
                interpolateFix(out, rnd, now, h.toDouble(), p.first, p.second, moving = false)
            }
            // For keyframes (30, A), (20, B) and (0, B), the result has ten moving fixes, then
            // fixes at minutes 20 and 8, then one at minute 0: thirteen in all.
            return out
        }

        // Appends one jittered GPS fix to out, advancing rnd; callers rely on the append order for
        // newest-last output.
        private fun interpolateFix(
            out: MutableList<LocationFix>,
            rnd: Random,
            now: Long,
            minutesAgo: Double,
            lat: Double,
            lon: Double,
            moving: Boolean,
        ) {
            // nextDouble() − 0.5 lies in [−0.5, 0.5), so each coordinate moves by at most half of
            // this value in degrees: ±0.000015 while moving and ±0.00002 while staying.
            val jitter = if (moving) 0.00003 else 0.00004
            out.add(
                LocationFix(
                    lat = lat + (rnd.nextDouble() - 0.5) * jitter,
                    lon = lon + (rnd.nextDouble() - 0.5) * jitter,
                    accuracyM = if (moving) 10f + rnd.nextInt(8) else 16f + rnd.nextInt(12),
                    at = now - (minutesAgo * MIN).toLong(),
                    source = LocationSource.GPS,
                    speedMps = if (moving) 1.1f else 0f,
                ),
            )
        }

        /**
         * Offset of [meters] from [center] along the bearing [angle] (radians) —
         * small-distance equirectangular.
         */
        fun offset(center: Pair<Double, Double>, meters: Double, angle: Double): Pair<Double, Double> {
            // Metres are divided by 111,320 to get degrees of latitude. With angle 0, cosine is 1
            // and sine is 0, so the offset is purely north; with π/2 it is purely east. For
            // example, 100 m at angle 0 adds about 0.000898 to the latitude.
            val dLat = kotlin.math.cos(angle) * meters / 111_320.0
            // A degree of longitude shrinks with the cosine of the latitude, so the same east
            // offset needs more degrees away from the equator. At latitude 60° the divisor is half
            // of 111,320.
            val dLon = kotlin.math.sin(angle) * meters / (kotlin.math.cos(Math.toRadians(center.first)) * 111_320.0)
            // Only the start latitude is used for the cosine, which holds only for short
            // distances.
            return center.first + dLat to center.second + dLon
        }

    }

}
