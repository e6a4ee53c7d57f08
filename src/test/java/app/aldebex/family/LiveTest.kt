/*
 * Runs the app's real container and screens against a StandInServer on a free local port. Its
 * StandInWorld plays the senior's side: it adds seniors, approves links, answers commands, raises
 * SOS, decides proposals and expires tokens. Before each test, WorkManager is initialised, demo
 * mode is turned off and the base URL is pointed at the server. After each test, the opened
 * scenarios close, the app is marked stopped, realtime stops and then the server stops. The world
 * is read from the test thread inside synchronized(world), and suspending calls that wait on the
 * app run through offMain while the main looper keeps moving.
 */
package app.aldebex.family

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.engine.text.PersianDigits
import app.aldebex.family.sos.SosActivity
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.ConfigChange
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.FamilySignIn
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.ModuleId
import app.aldebex.model.ProposalStatus
import app.aldebex.model.Scope
import app.aldebex.model.SosStatus
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkState
import app.aldebex.network.ApiResult
import app.aldebex.network.RealtimeClient
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.WorkManager
import app.aldebex.stub.StandInServer
import app.aldebex.stub.StandInWorld
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Live mode: the app's real container against the stand-in server (stubs/), on a free port of this machine. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveTest {
    /**
     * Finishes every activity a test opened, so no screen keeps polling into the next test.
     */
    @get:Rule val compose = AppComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()
    private lateinit var server: StandInServer
    private val world: StandInWorld get() = server.world
    private val phone = "09121234567"

    @Before fun pointTheAppAtTheStandIn() {
        // runCatching swallows the error when WorkManager was already initialised in this process.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        // ServerSocket(0) asks the OS for a free port and is closed at once, so the server can
        // bind that port.
        server = StandInServer(ServerSocket(0).use { it.localPort }, StandInWorld(log = {})).start()
        runBlocking {
            // Demo mode goes off first, so the live backend is the one the URL override then
            // points at the server.
            app.container.setDemoMode(false)
            app.container.settings.update { it.copy(baseUrlOverride = server.url) }
        }
    }

    /**
     * Every scenario opened through open, kept so stop can close them.
     */
    private val opened = mutableListOf<ActivityScenario<*>>()

    private fun <A : Activity> open(scenario: ActivityScenario<A>) = scenario.also { opened += it }

    /**
     * Its screens closed, the app to the background and its realtime stopped, so nothing of it
     * keeps calling the stopped server in the tests that follow.
     */
    @After fun stop() {
        // Each close is wrapped, so one failure does not leave the other scenarios open.
        opened.forEach { runCatching { it.close() } }
        // Marks the process as backgrounded, as leaving the app would on a device.
        app.container.visibility.onStop(ProcessLifecycleOwner.get())
        app.container.backend.stopRealtime()
        server.stop()
    }

    /**
     * Unwraps a Success, or fails the test with the result's own text.
     */
    private fun <T> ok(result: ApiResult<T>): T = (result as? ApiResult.Success)?.value ?: error("$result")

    /** Links a new senior, who approves with the grants asked plus [extra]. */
    private suspend fun link(vararg extra: Scope): StandInWorld.Senior {
        val senior = world.addSenior("Maman")
        // The claim uses the senior's code and relation "son". The world then approves the
        // returned link id with the extra scopes.
        world.approve(ok(app.container.backend.claimLink(LinkClaimRequest(senior.code, "son"))).id, extra.toList())
        // Refreshes the cache, so screens opened next already list the senior.
        app.container.sync.refreshAll()
        return senior
    }

    /** Signs in by OTP, as the phone and code screens do, and links a senior. */
    private fun signInAndLink(vararg extra: Scope): StandInWorld.Senior = runBlocking {
        // devCode is the code carried in the OTP response. It is used here as the code screen's
        // fill button would use it.
        val code = ok(app.container.session.requestOtp(phone)).devCode!!
        ok(app.container.session.verify(phone, code, "Sara"))
        link(*extra)
    }

    /**
     * The editable node whose text includes the given label string.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))

    /** Opens the app in front, as the process lifecycle has it on a device, and taps start. */
    private fun start(): ActivityScenario<MainActivity> =
        open(ActivityScenario.launch(MainActivity::class.java)).onActivity { app.container.visibility.onStart(it) }
            .also { compose.tap(R.string.welcome_start) }

    @Test fun otpSignInThenTheClaimedSeniorAppearsOnceApproved() {
        start()
        compose.waitForText(R.string.auth_phone_title)
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        compose.tap(R.string.auth_phone_send)
        // Fills the code from the response instead of typing it.
        compose.tap(R.string.auth_dev_code_fill)
        compose.waitForText(R.string.auth_name_title)
        compose.onNode(hasSetTextAction()).performTextInput("Sara")
        compose.tap(R.string.action_continue)
        compose.waitForText(R.string.onboarding_title)
        val senior = world.addSenior("Maman")
        // The first node with the add-link title is scrolled into view before the click.
        compose.onAllNodes(hasText(app.getString(R.string.add_link_title)))[0].performScrollTo().performClick()
        // Waits for an input field before typing into the relation field.
        field(R.string.link_relation_label).also { compose.waitFor(hasSetTextAction()) }.performTextInput("son")
        field(R.string.link_code_label).performTextInput(senior.code)
        compose.tap(R.string.link_submit)
        compose.waitForText(R.string.link_pending_title)
        // The approval happens on the server side only. The screen must learn of it through the
        // app's own sync.
        world.approve(senior.links.single().id)
        compose.waitForText(R.string.link_approved_title)
    }

    // A phone-sized window, so the settings' change-password row is laid out.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun passwordSignInRegistrationAndChangeShowTheServersAnswers() {
        // Switches the server to password sign-in, which changes the first screen the app shows.
        world.signIn = FamilySignIn.PASSWORD
        val signUp = start()
        compose.waitForText(R.string.pwd_signin_title)
        // Next on the keyboard moves on from the phone to the password.
        field(R.string.auth_phone_label).apply { performTextInput(phone) }.performImeAction()
        // assertIsFocused checks that the keyboard's Next moved focus from the phone field to the
        // password field.
        field(R.string.pwd_label).assertIsFocused().performTextInput("first-secret")
        compose.tap(R.string.pwd_signin_button)
        // No account exists yet for this phone, so the server's answer shows as a wrong password.
        compose.waitForText(R.string.pwd_wrong)
        compose.tap(R.string.pwd_create_account)
        compose.waitForText(R.string.pwd_register_title)
        field(R.string.auth_name_label).performTextInput("Sara")
        field(R.string.pwd_label).apply { performTextInput("first-secret") }.performImeAction()
        field(R.string.pwd_repeat_label).assertIsFocused().performTextInput("first-secret")
        compose.tap(R.string.pwd_register_button)
        compose.waitForText(R.string.onboarding_title)
        // With a senior linked, the settings change the password.
        compose.offMain { link() }
        // The sign-up screen is closed, and a fresh main activity shows the home.
        signUp.close()
        val home = open(ActivityScenario.launch(MainActivity::class.java))
        compose.waitForText(R.string.home_online)
        compose.onNodeWithContentDescription(app.getString(R.string.action_settings)).performClick()
        compose.tap(R.string.settings_change_password)
        field(R.string.pwd_current_label).also { compose.waitFor(hasSetTextAction()) }.performTextInput("first-secret")
        field(R.string.pwd_new_label).performTextInput("second-secret")
        field(R.string.pwd_repeat_label).performTextInput("second-secret")
        compose.tap(R.string.pwd_change_button)
        compose.waitForText(R.string.pwd_changed)
        // Signed out, the new password signs in again.
        compose.offMain { app.container.signOut() }
        home.close()
        // Registering the phone again is refused; the phone comes back to the sign-in, where an
        // edit made since outlives a rotation.
        val signIn = start()
        field(R.string.auth_phone_label).also { compose.waitForText(R.string.pwd_signin_title) }.performTextInput(phone)
        compose.tap(R.string.pwd_create_account)
        field(R.string.auth_name_label).also { compose.waitForText(R.string.pwd_register_title) }.performTextInput("Sara")
        field(R.string.pwd_label).performTextInput("third-secret")
        field(R.string.pwd_repeat_label).performTextInput("third-secret")
        // The phone is already registered, so the server refuses, and the screen offers sign-in
        // instead.
        compose.tap(R.string.pwd_register_button)
        compose.tap(R.string.pwd_signin_instead)
        field(R.string.auth_phone_label).also { compose.waitForText(R.string.pwd_signin_title) }.performTextClearance()
        field(R.string.auth_phone_label).performTextInput("09130000000")
        // Recreating the activity stands for a rotation. The typed number must survive it, shown
        // in Persian digits.
        signIn.recreate()
        field(R.string.auth_phone_label).also { compose.waitForText(R.string.pwd_signin_title) }.assert(hasText(PersianDigits.toPersian("09130000000")))
        field(R.string.auth_phone_label).performTextClearance()
        field(R.string.auth_phone_label).performTextInput(phone)
        field(R.string.pwd_label).performTextInput("second-secret")
        compose.tap(R.string.pwd_signin_button)
        compose.waitForText(R.string.home_online)
        // The member is stored too, though the sign-in screens closed as the tokens came.
        compose.waitFor { runBlocking { app.container.settings.current() }.user?.displayName == "Sara" }
    }

    /** Puts the app in front, so realtime connects. */
    private fun inFront() {
        open(ActivityScenario.launch(MainActivity::class.java)).onActivity { app.container.visibility.onStart(it) }
        compose.waitForText(R.string.home_online)
        // Waits for both the home's online text and the realtime client reaching Connected.
        compose.waitFor { app.container.realtime.state.value == RealtimeClient.State.Connected }
    }

    @Test fun aRingFromHomeReachesTheSeniorAndItsAnswerComesBackOverRealtime() {
        val senior = signInAndLink()
        inFront()
        // The status carries the phone's setup health, which a member with status.view sees.
        compose.waitForText(R.string.home_health_ok)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(app.getString(R.string.qa_ring)))
        compose.onNodeWithText(app.getString(R.string.qa_ring)).performClick()
        // Waits until the server has recorded a command for the senior.
        compose.waitFor { synchronized(world) { senior.commands.isNotEmpty() } }
        val ring = synchronized(world) { senior.commands.single() }
        assertEquals(CommandType.RING, ring.type)
        // The world answers the ring, and the command ends COMPLETED.
        assertEquals(CommandState.COMPLETED, world.answer(ring.id).state)
        // The found text is matched with an empty argument as a substring, so any value passes.
        compose.waitFor(hasText(app.getString(R.string.qa_ring_found, ""), substring = true))
    }

    @Test fun anSosRaisedOnTheStandInIsAcknowledgedAndResolvedInTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val senior = signInAndLink()
        inFront()
        world.raiseSos(senior.id)
        var started: Intent? = null
        // Started activities are taken one by one until an SosActivity intent appears, and that
        // intent is kept. Other started intents are consumed and dropped.
        compose.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == SosActivity::class.java.name }?.also { started = it } != null }
        // The SOS screen is launched with the exact intent the app started.
        open(ActivityScenario.launch<SosActivity>(started!!))
        compose.tap(R.string.sos_ack_button)
        compose.waitForText(R.string.sos_acked_me)
        compose.tap(R.string.sos_resolve)
        compose.tap(R.string.sos_outcome_helped)
        compose.waitForText(R.string.sos_badge_resolved)
        // The resolution must also have reached the server's record.
        assertEquals(SosStatus.RESOLVED, synchronized(world) { senior.sos.single().status })
    }

    @Test fun aCareProposalGoesPendingUntilTheSeniorAppliesIt() {
        val senior = signInAndLink()
        val care = app.container.care
        // A proposal to turn the album module off starts PENDING.
        val proposal = ok(runBlocking { care.propose(senior.id, listOf(ConfigChange.ModuleSet(ModuleId.ALBUM, false))) })
        assertEquals(ProposalStatus.PENDING, proposal.status)
        // The world applies it, as the senior's phone would.
        world.decide(proposal.id, apply = true)
        runBlocking {
            ok(care.refreshProposals(senior.id))
            assertEquals(ProposalStatus.APPLIED, care.proposals(senior.id).first().single().status)
            // After a refresh, the proposal reads APPLIED and the config's blueprint no longer
            // lists ALBUM.
            assertTrue(ModuleId.ALBUM !in ok(care.refreshConfig(senior.id)).blueprint!!.modules)
        }
    }

    @Test fun aPhotoMessageIsUploadedThenDownloaded() {
        val senior = signInAndLink()
        // 4096 bytes of a fixed pattern, compared byte for byte after the round trip.
        val jpeg = ByteArray(4096) { (it * 7).toByte() }
        runBlocking {
            val message = ok(app.container.media.sendPhoto(senior.id, jpeg, 64, 64, "hello"))
            // Without the sender's own copy the bytes come from the server.
            app.container.media.clear()
            assertArrayEquals(jpeg, ok(app.container.media.file(message.mediaId!!)).readBytes())
        }
    }

    @Test fun talkShowsWhatTheServerAllowsThenASessionOpensItsVoiceChannel() {
        // VOICE_PTT is granted in addition to the scopes asked for, so push-to-talk is open but a
        // call is not.
        val senior = signInAndLink(Scope.VOICE_PTT)
        inFront()
        // The home's talk card: push-to-talk is open; a call is not granted and is asked for.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(app.getString(R.string.talk_card_title)))
        compose.waitForText(R.string.talk_ptt_ready, "Maman")
        compose.tap(R.string.talk_ask)
        // Tapping ask must record a talk request on the server.
        compose.waitFor { synchronized(world) { senior.talkAsks.isNotEmpty() } }
        val talk = app.container.talkGateway
        // The ticket is obtained off the main thread. open then starts the voice channel with a
        // no-op callback.
        val ticket = ok(compose.offMain { talk.start(senior.id, TalkMode.PTT) })
        val link = talk.open(ticket, TalkMode.PTT) {}
        // Waits until the channel reports LIVE before ending the session.
        compose.waitFor { link.state.value?.state == TalkState.LIVE }
        assertEquals(TalkState.ENDED, ok(compose.offMain { talk.end(senior.id, ticket.session.id) }).state)
        link.close()
    }

    @Test fun aLapsedTokenIsRefreshedOnceThenASpentRefreshEndsTheSession() {
        signInAndLink()
        val tokens = app.container.tokenStore
        // The tokens from sign-in. They are put back later to replay a spent refresh token.
        val first = runBlocking { tokens.get() }!!
        // The world expires the tokens, so the next request has to refresh.
        world.expireTokens()
        runBlocking {
            ok(app.container.backend.seniors())
            // The call succeeded after a refresh, and the stored access token changed.
            assertNotEquals(first.accessToken, tokens.get()!!.accessToken)
            // The first refresh token was spent by that refresh: replayed, it is refused.
            tokens.set(first)
            assertEquals(401, (app.container.backend.seniors() as ApiResult.Failure).status)
            // The refused refresh ends the session: the store is emptied.
            assertEquals(null, tokens.get())
        }
    }
}
