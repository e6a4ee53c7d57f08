/*
 * Simulates the other family member answering an SOS: after five seconds it takes the backend
 * mutex, looks the SOS up again by id, and unless it is resolved or already acked by that member,
 * appends an ack, logs an event, emits the update and pushes status.
 */
package app.aldebex.family.demo

import app.aldebex.model.Actor
import app.aldebex.model.ActorKind
import app.aldebex.model.EventPayload
import app.aldebex.model.RealtimePayload
import app.aldebex.model.SosAck
import app.aldebex.model.SosStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/** The other demo family member acks the open SOS after a few seconds. */
internal suspend fun DemoFamilyBackend.ackSosAfterDelay(s: DemoSenior, sosId: String) {
    delay(5_000)
    mutex.withLock {
        val idx = s.sos.indexOfFirst { it.id == sosId }
        // An SOS that is gone gives idx -1, so getOrNull returns null and nothing happens.
        val cur = s.sos.getOrNull(idx) ?: return
        if (cur.status == SosStatus.RESOLVED) return
        // Guards against a second ack from the same member.
        if (cur.acks.any { it.memberId == "usr_demo_sara" }) return
        val otherMember = DemoCast.of(edition, user.displayName).otherMember
        val ack = SosAck("usr_demo_sara", otherMember, now(), "من هم در راهم")
        val updated = cur.copy(acks = cur.acks + ack)
        s.sos[idx] = updated
        addEvent(s, Actor(ActorKind.FAMILY, "usr_demo_sara", otherMember),
            EventPayload.SosAcked(sosId, "usr_demo_sara", otherMember, "من هم در راهم"))
        emit(s.id, RealtimePayload.SosUpdated(updated))
        pushStatus(s)
    }
}
