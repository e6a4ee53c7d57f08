/*
 * Exercises FamilyApp's container without screens: session sign-in and sign-out, the sync engine
 * writing realtime envelopes into the cache, CareRepository's retry on a version conflict,
 * DataStore persistence, the background poll worker's notifications, link-revocation notices and
 * the demo switch. Most tests first call signInToDemo, so data comes from the demo data plane and
 * is shaped through its controls or its seniors. firstSenior and poll are the shared steps: one
 * fills the cache before reading it, and the other runs FamilyPollWorker directly, outside
 * WorkManager.
 */
package app.aldebex.family

import android.Manifest
import android.app.NotificationManager
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import app.aldebex.family.data.settings.DataStoreSettingsStore
import app.aldebex.family.data.settings.ThemePref
import app.aldebex.family.sync.FamilyPollWorker
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.backend.LiveState
import app.aldebex.family.data.cache.InMemoryFamilyCache
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.model.ConfigChange
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.ModuleId
import app.aldebex.model.Proposal
import app.aldebex.network.ApiResult
import app.aldebex.model.ProblemDetails
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.RealtimePayload
import app.aldebex.model.SosStatus
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The family data plane as FamilyApp builds it: session, Room cache, DataStore, sync, demo. */
@RunWith(AndroidJUnit4::class)
class FamilyDataTest {
    /**
     * The application under Robolectric. Its container is read through c, a getter, on every use
     * instead of being kept in a field.
     */
    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()
    private val c get() = app.container

    /**
     * The cache is empty until a sync, so refreshAll must come before reading. first() takes the
     * first emission, and its first senior fails the test if the list is empty.
     */
    private fun firstSenior() = runBlocking {
        c.sync.refreshAll()
        c.cache.seniorsNow().first().seniorId
    }

    /** One run of the background poll, as WorkManager runs it once its network is up. */
    private fun poll() = runBlocking {
        // Parameters are built by hand: a random id, no input, no tags, attempt and generation 0.
        // The progress and foreground updaters throw, so the worker must do neither during this
        // run.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), Dispatchers.Default,
            WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
            object : WorkerFactory() {
                // The worker is constructed directly below, so this factory is never asked for
                // one.
                override fun createWorker(c: Context, name: String, p: WorkerParameters) = null
            },
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
        )
        // doWork is called in place, and any result other than success fails the test.
        assertEquals(ListenableWorker.Result.success(), FamilyPollWorker(app, params).doWork())
    }

    /**
     * loggedIn is read three times: before sign-in, after it, and after signOut.
     */
    @Test fun sessionSignsInAndOut() = runBlocking {
        assertFalse(c.session.loggedIn.first())
        app.signInToDemo()
        assertTrue(c.session.loggedIn.first())
        c.signOut()
        assertFalse(c.session.loggedIn.first())
    }

    @Test fun syncAppliesEnvelopesToTheRoomCacheWhoseSosHistoryKeepsResolvedOnes() = runBlocking {
        app.signInToDemo()
        val sid = firstSenior()
        // The demo's SOS arrives as a realtime envelope; SyncEngine stores it in Room.
        c.backend.startRealtime()
        c.demoControls!!.triggerSos()
        // Waits up to 10 s for the first non-empty SOS list. single() then requires exactly one
        // entry.
        val open = withTimeout(10_000) { c.cache.sos(sid).first { it.isNotEmpty() } }.single()
        assertEquals(SosStatus.ACTIVE, open.status)
        // resolvedAt is raisedAt + 1, so the resolution is strictly later than the raise.
        val resolved = open.copy(status = SosStatus.RESOLVED, resolvedAt = open.raisedAt + 1)
        // The envelope's time is the resolution time and its payload is the resolved copy.
        c.sync.handle(RealtimeEnvelope("e1", resolved.resolvedAt!!, sid, RealtimePayload.SosUpdated(resolved)))
        // The history (and the SOS screen) still reads it, now resolved.
        assertEquals(SosStatus.RESOLVED, c.cache.sos(sid).first().single { it.id == open.id }.status)
        // Decided proposals stay beside the pending ones: the care hub counts the applied.
        c.care.refreshProposals(sid)
        // Status is compared by its enum name.
        assertTrue(c.cache.proposals(sid).first().any { it.status.name == "APPLIED" })
    }

    /**
     * A proposal built on a config that the senior's phone has moved past is sent again once, on
     * the version read afresh; a second conflict is handed back rather than tried again.
     */
    @Test fun aProposalOnAStaleConfigIsRetriedOnceOnTheFreshVersion() = runBlocking {
        app.signInToDemo()
        val sid = firstSenior()
        // The current config read from the backend. Its version is the one a retry must send.
        val fresh = (c.backend.config(sid) as ApiResult.Success).value
        val sent = mutableListOf<Int>()
        // The repository gets a backend that delegates everything except propose. propose records
        // each baseVersion and answers 409 version_conflict while the count of sends is at most
        // conflicts. For example, with conflicts = 1 the first send conflicts and the second
        // reaches the real backend.
        suspend fun care(conflicts: Int) = CareRepository(object : FamilyBackend by c.backend {
            override suspend fun propose(seniorId: String, request: CreateProposalRequest): ApiResult<Proposal> {
                sent += request.baseVersion
                return if (sent.size <= conflicts) ApiResult.Failure(ProblemDetails.of(409, "version_conflict", "version_conflict"))
                else c.backend.propose(seniorId, request)
            }
        }, InMemoryFamilyCache().apply { putConfig(sid, fresh.copy(version = fresh.version - 1)) })
        val change = listOf(ConfigChange.ModuleSet(ModuleId.ALBUM, false))
        // One conflict: two sends, first on version − 1 and then on the freshly read version.
        assertTrue(care(conflicts = 1).propose(sid, change) is ApiResult.Success)
        assertEquals(listOf(fresh.version - 1, fresh.version), sent)
        sent.clear()
        // Two conflicts: the failure is returned after exactly two sends, with no third attempt.
        assertTrue(care(conflicts = 2).propose(sid, change) is ApiResult.Failure)
        assertEquals(2, sent.size)
    }

    @Test fun settingsAndMarkersPersistInDataStore() = runBlocking {
        val file = File(app.filesDir, "persist_test.preferences_pb")
        // The first store gets its own SupervisorJob scope so it can be cancelled and joined. That
        // shuts this DataStore down before a second one opens the same file, because DataStore
        // allows only one active instance per file in a process.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val first = DataStoreSettingsStore(PreferenceDataStoreFactory.create(scope = scope) { file })
        first.update { it.copy(theme = ThemePref.DARK, demoMode = true) }
        first.updateMarkers { it.copy(lastEventAt = mapOf("s1" to 42L), notifiedSos = setOf("sos1")) }
        scope.coroutineContext[kotlinx.coroutines.Job]!!.cancelAndJoin()

        // A new store over the same file must read back everything written above.
        val again = DataStoreSettingsStore(PreferenceDataStoreFactory.create { file })
        assertEquals(ThemePref.DARK, again.current().theme)
        assertTrue(again.current().demoMode)
        assertEquals(42L, again.currentMarkers().lastEventAt["s1"])
        assertEquals(setOf("sos1"), again.currentMarkers().notifiedSos)
    }

    @Test fun backgroundPollNotifiesAnAlertMissedSinceTheBoundaryOnce() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.signInToDemo()
        // The first sweep only seeds the boundary of each senior.
        poll()
        c.demoControls!!.simulateZoneExit()
        // Waits up to 5 s for a marker dated within the last 5 s of the container clock, which is
        // the zone exit just simulated. maxBy then picks the newest entry.
        val exit = withTimeout(5_000) {
            c.settings.markers.first { m -> m.lastEventAt.values.any { it >= c.clock.now() - 5_000 } }
        }.lastEventAt.maxBy { it.value }
        // As if the app had been away when the senior left the zone.
        c.settings.updateMarkers { it.copy(lastEventAt = it.lastEventAt + (exit.key to exit.value - 1)) }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications are counted before the poll, so the assertions measure only what the poll
        // adds.
        val before = nm.allNotifications.size
        poll()
        // Exactly one notification is added, and the boundary advances to the exit's own time.
        assertEquals(before + 1, nm.allNotifications.size)
        assertEquals(exit.value, c.settings.currentMarkers().lastEventAt[exit.key])
        // Nothing new: the next sweep stays quiet.
        poll()
        // With the boundary already at the exit, a second poll adds nothing.
        assertEquals(before + 1, nm.allNotifications.size)
    }

    @Test fun aLinkRevokedOverRealtimeIsAnnouncedOnlyWhenItWasActive() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.signInToDemo()
        val sid = firstSenior()
        // The senior ends the link on their phone, and realtime reports it.
        val revoked = app.onDemoSeniors { _, seniors ->
            seniors.first { it.id == sid }.run { link = link.copy(status = LinkStatus.REVOKED); link }
        }
        val update = RealtimeEnvelope("l1", c.clock.now(), sid, RealtimePayload.LinkUpdated(revoked))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Existing notifications are cleared, so the count below covers only this update.
        nm.cancelAll()
        c.sync.handle(update)
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // Dismissed, then the same update delivered again: the link was already revoked.
        nm.cancelAll()
        c.sync.handle(update)
        // The cached link is already revoked, so the repeated envelope raises no notice.
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test fun demoModeSwapsTheDataPlaneAndStartsItsRealtime() = runBlocking {
        c.setDemoMode(true)
        assertTrue(c.backend.demoActive.first())
        assertTrue(c.backend.isDemo)
        c.backend.startRealtime()
        // Waits up to 5 s for the demo's realtime to report CONNECTED.
        assertEquals(LiveState.CONNECTED, withTimeout(5_000) { c.backend.liveState.first { it == LiveState.CONNECTED } })
        c.setDemoMode(false)
        assertFalse(c.backend.demoActive.first())
        assertFalse(c.backend.isDemo)
    }
}
