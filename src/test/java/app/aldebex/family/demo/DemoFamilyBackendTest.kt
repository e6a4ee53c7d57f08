/*
 * Tests the demo backend directly, without UI. Each test builds a fresh backend inside runTest,
 * whose clock is a fixed start plus virtual time, so advanceTimeBy moves both the coroutine timers
 * and the backend's idea of now. The backend's background work runs in backgroundScope, which ends
 * with the test. Tests sign in first, call FamilyBackend endpoints, and cast to DemoControls to
 * trigger demo events.
 */
package app.aldebex.family.demo

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.family.FamilyApp
import app.aldebex.family.core.Clock
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.settings.DemoScenario
import app.aldebex.model.CommandState
import app.aldebex.model.Contact
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.CommandType
import app.aldebex.model.ConfigChange
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.MessageKind
import app.aldebex.model.ModuleId
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.ProposalStatus
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.RealtimePayload
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.SosStatus
import app.aldebex.network.ApiResult
import java.time.LocalDateTime
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The demo backend through its FamilyBackend and DemoControls calls, on virtual time. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class DemoFamilyBackendTest {
    private fun demo(start: Long = START, block: suspend TestScope.(FamilyBackend) -> Unit) = runTest {
        // For example, START with 10_000 ms of virtual time elapsed reads as 1_790_000_010_000.
        val clock = object : Clock { override fun now() = start + testScheduler.currentTime }
        // Passing backgroundScope keeps the backend's coroutines in the test scheduler, so
        // advanceTimeBy runs them.
        val backend = DemoSupport.create(ApplicationProvider.getApplicationContext(), backgroundScope, clock)
        block(backend)
    }

    /**
     * A Failure fails the test with a ClassCastException instead of returning a value.
     */
    private fun <T> ApiResult<T>.ok(): T = (this as ApiResult.Success).value

    /**
     * Signs in with the devCode that requestOtp returns; the !! fails if none comes back.
     */
    private suspend fun FamilyBackend.signIn() =
        verifyOtp(OtpVerifyRequest(PHONE, requestOtp(PHONE).ok().devCode!!)).ok()

    @Test fun otpSignInTakesOnlyTheDemoCodeAndPasswordsAreRefused() = demo { b ->
        assertEquals("123456", b.requestOtp(PHONE).ok().devCode)
        // Any code other than the demo's gives 401.
        assertEquals(401, (b.verifyOtp(OtpVerifyRequest(PHONE, "000111")) as ApiResult.Failure).status)
        b.signIn()
        // Password login gets 403 even after a successful OTP sign-in.
        assertEquals(403, (b.loginWithPassword(PasswordLoginRequest(PHONE, "secret1")) as ApiResult.Failure).status)
    }

    @Test fun scenariosSetHowManySeniorsThereAre() = demo { b ->
        b.signIn()
        val controls = b as DemoControls
        for ((scenario, count) in listOf(DemoScenario.TWO_SENIORS to 2, DemoScenario.ONE_SENIOR to 1, DemoScenario.NEW_USER to 0)) {
            // runCurrent runs what reset scheduled at the current virtual time before the seniors
            // are read.
            controls.reset(scenario)
            runCurrent()
            // Counts only ACTIVE links; the scenario name labels any failure.
            assertEquals(scenario.name, count, b.seniors().ok().count { it.link.status == LinkStatus.ACTIVE })
        }
    }

    @Test fun theTickWalksTheSeniorAndPushesStatus() = demo { b ->
        b.signIn()
        val sid = b.seniors().ok().first().seniorId
        val seen = mutableListOf<RealtimeEnvelope>()
        // Collects in backgroundScope so the envelopes pushed while time advances are kept.
        backgroundScope.launch { b.envelopes.collect { seen += it } }
        val before = b.location(sid).ok()
        b.startRealtime()
        // Advances 60.5 seconds of virtual time. The test then expects a status update and a moved
        // location.
        advanceTimeBy(6_000 * 10 + 500)
        assertTrue(seen.any { it.payload is RealtimePayload.StatusUpdated })
        assertTrue(before != b.location(sid).ok())
    }

    @Test fun commandRespondersRingAndDeclineEveryThirdPhoto() = demo { b ->
        b.signIn()
        val sid = b.seniors().ok().first().seniorId
        val ring = b.sendCommand(sid, CreateCommandRequest(CommandType.RING)).ok()
        // Each command gets 10 seconds of virtual time before its state is read.
        advanceTimeBy(10_000)
        assertEquals(CommandState.COMPLETED, b.command(sid, ring.id).ok().state)
        val photos = (1..3).map {
            // Sent one at a time, so the third photo request is the one declined.
            val c = b.sendCommand(sid, CreateCommandRequest(CommandType.REQUEST_PHOTO)).ok()
            advanceTimeBy(10_000)
            b.command(sid, c.id).ok()
        }
        assertEquals(listOf(CommandState.COMPLETED, CommandState.COMPLETED, CommandState.DECLINED), photos.map { it.state })
        // The senior's words come with the decline, as its reason.
        assertTrue(photos.last().reason!!.isNotBlank())
    }

    @Test fun zonesStopAtTenWithAConflict() = demo { b ->
        b.signIn()
        val sid = b.seniors().ok().first().seniorId
        val park = SafeZoneUpsert("Park", 35.7, 51.4, 150)
        // Runs from the current zone count up to 10 inclusive. With 2 zones this makes 9 calls: 8
        // bring the total to 10, and the 9th must fail.
        val answers = (b.zones(sid).ok().size..10).map { b.createZone(sid, park) }
        assertTrue(answers.dropLast(1).all { it is ApiResult.Success })
        assertEquals("conflict", (answers.last() as ApiResult.Failure).code)
    }

    @Test fun aProposalIsAppliedWithAVersionBump() = demo { b ->
        b.signIn()
        val sid = b.seniors().ok().first().seniorId
        val version = b.config(sid).ok().version
        // The proposal names the version it was based on; once applied, the version goes up by
        // one.
        val p = b.propose(sid, CreateProposalRequest(version, listOf(ConfigChange.ModuleSet(ModuleId.READER, true)))).ok()
        // Two minutes of virtual time cover the demo senior's decision.
        advanceTimeBy(120_000)
        assertEquals(ProposalStatus.APPLIED, b.proposals(sid).ok().first { it.id == p.id }.status)
        assertEquals(version + 1, b.config(sid).ok().version)
    }

    @Test fun linkClaimsAreCheckedThenApprovedWithTheirGrants() = demo { b ->
        b.signIn()
        // An unknown code gives 404, and this one gives 410.
        assertEquals(404, (b.claimLink(LinkClaimRequest("000000", "son")) as ApiResult.Failure).status)
        assertEquals(410, (b.claimLink(LinkClaimRequest("111111", "son")) as ApiResult.Failure).status)
        // A claim withdrawn while pending and made again: the first one's approval never comes.
        val approvals = mutableListOf<RealtimePayload.LinkUpdated>()
        backgroundScope.launch { b.envelopes.collect { (it.payload as? RealtimePayload.LinkUpdated)?.let(approvals::add) } }
        // Claims and leaves at once; the next claim uses the same code.
        b.leaveLink(b.claimLink(LinkClaimRequest("246810", "son")).ok().id).ok()
        advanceTimeBy(5_000)
        val link = b.claimLink(LinkClaimRequest("246810", "son")).ok()
        assertEquals(LinkStatus.PENDING, link.status)
        advanceTimeBy(5_000)
        // Ten seconds after the withdrawal no link update has arrived.
        assertEquals(emptyList<RealtimePayload.LinkUpdated>(), approvals)
        (b as DemoControls).approvePendingLinks()
        // runCurrent lets the approval take effect before the seniors are read.
        runCurrent()
        val approved = b.seniors().ok().first { it.link.id == link.id }.link
        assertEquals(LinkStatus.ACTIVE, approved.status)
        // Compared as sets, so the order of the grants does not matter.
        assertEquals(link.requestedGrants.toSet(), approved.grants.toSet())
    }

    @Test fun messagesAndMediaGoThrough() = demo { b ->
        b.signIn()
        val sid = b.seniors().ok().first().seniorId
        b.sendMessage(sid, SendMessageRequest(MessageKind.TEXT, text = "salam")).ok()
        advanceTimeBy(30_000)
        // After 30 seconds the message is listed with a read time.
        assertTrue(b.messages(sid).ok().items.any { it.text == "salam" && it.readAt != null })
        val bytes = byteArrayOf(1, 2, 3, 4)
        val meta = b.upload(MediaUploadMeta(MediaKind.PHOTO, MediaPurpose.ALBUM, "image/jpeg", sid), bytes, "a.jpg").ok()
        // The bytes downloaded must equal the bytes uploaded.
        assertArrayEquals(bytes, b.download(meta.id).ok())
    }

    @Test fun controlsSimulateAndTheSosIsAcknowledgedByAnotherMember() = demo { b ->
        b.signIn()
        val controls = b as DemoControls
        val sid = b.seniors().ok().first().seniorId
        controls.triggerSos()
        runCurrent()
        // Assumes the history lists the newest SOS first.
        val raised = b.sosHistory(sid).ok().items.first()
        assertEquals(SosStatus.ACTIVE, raised.status)
        // This member's ack is the only one at first; the other member's comes within 6 seconds.
        val me = b.ackSos(sid, raised.id).ok().acks.single().memberId
        advanceTimeBy(6_000)
        val sos = b.sosHistory(sid).ok().items.first { it.id == raised.id }
        assertEquals(SosStatus.ACKNOWLEDGED, sos.status)
        assertEquals(2, sos.acks.map { it.memberId }.distinct().size)
        assertTrue(me in sos.acks.map { it.memberId })
        controls.simulateZoneExit(); controls.simulateLowBattery(); controls.simulateMissedDose()
        runCurrent()
        val kinds = b.events(sid).ok().items.map { it.payload::class.simpleName }
        // The three simulated events must be the newest three, in any order.
        assertEquals(setOf("ZoneExited", "BatteryLow", "DoseLogged"), kinds.take(3).toSet())
    }

    @Test fun setupPacksAreValidatedAndListed() = demo { b ->
        b.signIn()
        val mom = Contact("c1", "Mom", phones = listOf("09120000001"))
        val dad = Contact("c2", "Dad", phones = listOf("09120000002"))
        // The emergency contact id matches no contact in the pack, so the request is refused with
        // 400.
        val bad = b.createSetupPack(SetupPackRequest("Maman", contacts = listOf(mom), emergencyContactId = "c9", relationLabel = "son"))
        assertEquals(400, (bad as ApiResult.Failure).status)
        val pack = b.createSetupPack(SetupPackRequest("Maman", contacts = listOf(mom, dad), emergencyContactId = "c1", relationLabel = "son")).ok()
        assertEquals("aldebex://gift?code=${pack.code}", pack.qrPayload)
        // The new pack is listed first.
        assertEquals(pack.id, b.setupPacks().ok().first().id)
    }

    @Test fun aWorldBuiltJustAfterEightHoldsNoEventStillToCome() {
        // The start falls just after eight in the senior's zone, so events of that day timed later
        // must not yet exist.
        val eightTen = LocalDateTime.of(2026, 9, 22, 8, 10).atZone(DemoWorldBuilder.SENIOR_ZONE).toInstant().toEpochMilli()
        demo(start = eightTen) { b ->
            b.signIn()
            val now = eightTen + testScheduler.currentTime
            for (senior in b.seniors().ok()) {
                assertTrue(b.events(senior.seniorId).ok().items.all { it.at <= now })
            }
        }
    }

    @Test fun dataSavedUnderAnOlderVersionIsReportedOnce() {
        val app = ApplicationProvider.getApplicationContext<FamilyApp>()
        // The app's own demo plane is built first, so it does not race this test for the file.
        app.container.demoBackend
        // commit writes synchronously, so the instance built next reads version 2.
        app.getSharedPreferences("aldebex_demo", 0).edit().putInt("dataVersion", 2).commit()
        val controls = demoOn(app)
        // The first consume reports the change, and a second call on the same instance does not.
        assertTrue(controls.consumeDataVersionChange())
        assertFalse(controls.consumeDataVersionChange())
        // A fresh instance does not report the change either: the consumed state outlives the
        // instance.
        assertFalse(demoOn(app).consumeDataVersionChange())
    }

    private fun demoOn(context: android.content.Context) =
        DemoSupport.create(context, TestScope(), Clock.System) as DemoControls

    private companion object {
        const val PHONE = "09121234567"
        const val START = 1_790_000_000_000L
    }
}
