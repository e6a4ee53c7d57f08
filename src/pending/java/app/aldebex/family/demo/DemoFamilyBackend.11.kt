package app.aldebex.family.demo

import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.model.Actor
import app.aldebex.model.DoseState
import app.aldebex.model.EventPayload
import app.aldebex.model.GrantSet
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationMode
import app.aldebex.model.RealtimePayload
import app.aldebex.model.Scope
import app.aldebex.model.SosEvent
import app.aldebex.model.SosStatus
import app.aldebex.model.SosTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** In-memory demo backend for the family app; the sim controls mutate its
 *  seniors under a single mutex. */
class DemoFamilyBackend(
    private val scope: CoroutineScope,
    private val mutex: Mutex = Mutex(),
    seed: List<DemoSenior> = DemoFamilySeed.story(),
) : FamilyBackend, DemoControls {

    private var seniors: MutableList<DemoSenior> = seed.toMutableList()

    /**
     * Matches only ACTIVE links whose grants turn on the scope, taking the first in list order;
     * null means the caller does nothing.
     */
    private fun firstWith(scope: Scope): DemoSenior? =
        seniors.firstOrNull { it.link.status == LinkStatus.ACTIVE && GrantSet(it.link.grants).isOn(scope) }

    // ── sim controls ────────────────────────────────────

    override fun triggerSos() {
        scope.launch {
            // Every control mutates seniors under the shared mutex, so concurrent taps never
            // interleave; the call itself returns before the change lands.
            mutex.withLock {
                val senior = firstWith(Scope.ALERTS_SOS) ?: return@launch
                // Only one SOS may be open at a time: while any event for this senior is not
                // RESOLVED, a new trigger does nothing, so repeated taps never stack alerts.
                if (senior.sos.any { it.status != SosStatus.RESOLVED }) return@launch
                // Index 0 keeps the newest event first. The fix falls back to the home fix when
                // there is no last fix, which is why the raised event always reports hasFix =
                // true.
                senior.sos.add(
                    0,
                    SosEvent(
                        id = nextId("sos"),
                        sentAt = now(),
                        trigger = SosTrigger.BUTTON,
                        fix = (senior.lastFix ?: homeFix(senior)).copy(timestamp = now()),
                        seniorId = senior.id,
                        status = SosStatus.ACTIVE,
                        clientId = nextId("client"),
                    ),
                )
                senior.lastSeenAt = now()
                addEvent(
                    senior,
                    seniorActor(senior),
                    EventPayload.SosRaised(senior.sos.first().id, SosTrigger.BUTTON, hasFix = true),
                )
                // Realtime is gated too: when location is off, the alert still
                // lands but without the drop-pin.
                val mode = GrantSet(senior.link.grants).locationMode()
                // This is the event just inserted at index 0.
                val alertEvent = senior.sos.first()
                emit(
                    senior.id,
                    RealtimePayload.SosAlert(
                        if (mode == LocationMode.OFF) alertEvent.copy(fix = null) else alertEvent,
                    ),
                )
                pushStatus(senior)
            }
        }
    }

    override fun simulateZoneExit() {
        scope.launch {
            mutex.withLock {
                // Unlike the other controls, this looks up a fixed id and ignores link status and
                // grants.
                val senior = seniors.firstOrNull { it.id == "sen_demo_maman" } ?: return@launch
                val zone = senior.zones.firstOrNull() ?: return@launch
                addEvent(senior, Actor.SYSTEM, EventPayload.ZoneExited(zone.id, zone.name))
            }
        }
    }

    override fun simulateLowBattery() {
        scope.launch {
            mutex.withLock {
                val senior = firstWith(Scope.STATUS_VIEW) ?: return@launch
                senior.battery = 14
                addEvent(senior, Actor.SYSTEM, EventPayload.BatteryLow(14))
                pushStatus(senior)
            }
        }
    }

    override fun simulateMissedDose() {
        scope.launch {
            mutex.withLock {
                val senior = firstWith(Scope.MEDS_VIEW) ?: return@launch
                val morning = senior.config.medications.firstOrNull() ?: return@launch
                // Upcoming is floored at zero, so unlogged still grows when nothing is upcoming.
                senior.meds = senior.meds.copy(
                    unlogged = senior.meds.unlogged + 1,
                    upcoming = (senior.meds.upcoming - 1).coerceAtLeast(0),
                )
                addEvent(
                    senior,
                    Actor.SYSTEM,
                    EventPayload.DoseLogged(
                        nextId("dl"),
                        morning.id,
                        morning.name,
                        now() - 30 * 60_000L, // 30 min ago
                        DoseState.UNLOGGED,
                    ),
                )
                pushStatus(senior)
            }
        }
    }

    /** Approves every senior link that is still pending. */
    override fun approvePendingLinks() {
        scope.launch {
            mutex.withLock {
                seniors.filter { it.link.status == LinkStatus.PENDING }.forEach { approve(it) }
            }
        }
    }

    companion object
}
