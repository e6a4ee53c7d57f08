package app.aldebex.family.demo

import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.model.Command
import app.aldebex.model.CommandResult
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationMode
import app.aldebex.model.LocationReason
import app.aldebex.model.LocationSource
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.RealtimePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

// The simulated flow that answers a command with delays, status updates, and either a photo,
// a location fix, or a decline.
// Members used here that are declared elsewhere in the class:
//   fun now(): Long
//   fun nextId(prefix: String): String
//   fun emit(seniorId: String, payload: RealtimePayload)
//   private fun seniorActor(s: DemoSenior): Actor
//   private fun homeFix(s: DemoSenior): LocationFix
//   private suspend fun update(s: DemoSenior, commandId: String, change: (Command) -> Command)
class DemoFamilyBackend(
) : FamilyBackend, DemoControls {

    val mutex = Mutex()

    /**
     * SupervisorJob keeps one failed simulation from cancelling the others in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Timeline: delivered at 1.2 s. Ring and photo finish at 9.2 s. A live location finishes at
     * 2.0 s, and an asked location at 9.0 s.
     */
    fun simulate(s: DemoSenior, cmd: Command, mode: LocationMode): Job = scope.launch {
        delay(1_200); update(s, cmd.id) { it.copy(state = CommandState.DELIVERED) }

        when (cmd.type) {
            CommandType.RING -> {
                delay(1_000); update(s, cmd.id) { it.copy(state = CommandState.AWAITING_SENIOR) }
                // This wait matches the 7_000 duration reported in the ring result.
                delay(7_000);
                update(s, cmd.id) {
                    it.copy(
                        state = CommandState.COMPLETED,
                        result = CommandResult.Ring(now(), 7_000)
                    )
                }
            }

            CommandType.REQUEST_PHOTO -> {
                delay(1_000); update(s, cmd.id) { it.copy(state = CommandState.AWAITING_SENIOR) }
                delay(7_000)
                // Every third photo request is declined: the counter yields 0, 1, 2, … and only n
                // % 3 == 2 declines, so answers 0 and 1 complete and 2 declines.
                val n = photoAnswers++
                val (outcome, text) =
                    if (n % 3 == 2) CommandState.DECLINED to "الان نه" else CommandState.COMPLETED to null
                if (outcome == CommandState.COMPLETED) {
                    val mediaId = nextId("med_demo_checkin")
                    // Photos go in at index 0, so the media list stays newest first; the write is
                    // done under the mutex.
                    mutex.withLock {
                        s.media.add(
                            0, MediaMeta(
                                mediaId,
                                s.id,
                                MediaKind.PHOTO,
                                MediaPurpose.PHOTO_CHECKIN,
                                "image/jpeg",
                                150_000,
                                seniorActor(s),
                                now(),
                                cmd.id,
                                900,
                                1200
                            )
                        )
                    }
                    update(s, cmd.id) {
                        it.copy(
                            state = CommandState.COMPLETED,
                            result = CommandResult.Photo(mediaId)
                        )
                    }
                } else {
                    update(s, cmd.id) { it.copy(state = CommandState.DECLINED, note = text) }
                }
            }

            CommandType.REQUEST_LOCATION -> {
                if (mode == LocationMode.LIVE) {
                    // live mode answers with the last known fix without asking the senior
                    delay(800);
                    // No fix has been recorded yet, so the home fix stands in for it.
                    update(s, cmd.id) {
                        it.copy(
                            state = CommandState.COMPLETED,
                            result = CommandResult.Location(s.lastFix ?: homeFix(s))
                        )
                    }
                } else {
                    delay(800); update(s, cmd.id) { it.copy(state = CommandState.AWAITING_SENIOR) }
                    delay(7_000)
                    // Ask-mode location requests alternate: n = 0 completes, n = 1 declines, and
                    // so on.
                    val n = whereAnswers++
                    if (n % 2 == 1) {
                        update(
                            s,
                            cmd.id
                        ) { it.copy(state = CommandState.DECLINED, note = "این بار نه") }
                    } else {
                        // The fix is the home point jittered by up to 0.0004 degrees on each axis.
                        val fix = LocationFix(
                            s.home.first + Random.nextDouble(-0.0004, 0.0004),
                            s.home.second + Random.nextDouble(-0.0004, 0.0004),
                            25f,
                            now(),
                            LocationSource.NETWORK
                        )
                        // The new fix is stored before it is emitted, so a later live-mode request
                        // returns this fix rather than the home fix.
                        mutex.withLock { s.lastFix = fix }
                        emit(s.id, RealtimePayload.LocationUpdated(fix, LocationReason.COMMAND))
                        update(
                            s,
                            cmd.id
                        ) { it.copy(state = CommandState.COMPLETED, result = CommandResult.Location(fix)) }
                    }
                }
            }
        }
    }

    // ---- demo controls ----
    private var photoAnswers = 0
    private var whereAnswers = 0
}
