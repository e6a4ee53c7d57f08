package app.aldebex.family

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.family.data.repo.SosRepository
import app.aldebex.family.sos.SosActivity
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** An SOS of the demo senior: its alert and its screen. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SosTest {
    @get:Rule val compose = AppComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    /** Signs in, puts the app in front, raises the demo's SOS and opens the screen it starts. */
    private fun raiseSos(): ActivityScenario<SosActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.signInToDemo()
        val main = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.home_online)
        // The app in front, as the process lifecycle tells it on a device (Robolectric starts no
        // startup provider).
        main.onActivity { app.container.visibility.onStart(it) }
        app.container.demoControls!!.triggerSos()
        var started: Intent? = null
        compose.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == SosActivity::class.java.name }?.also { started = it } != null }
        val scenario = ActivityScenario.launch<SosActivity>(started!!)
        compose.waitForText(R.string.sos_ack_button)
        return scenario
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun aSimulatedSosAlertsOpensItsScreenWithTheMapAndIsAcknowledgedThenResolved() {
        val scenario = raiseSos()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(notifications.allNotifications.any { it.channelId == "aldebex_sos" })
        scenario.screenshot("sos")
        // The map opens outside the app, on the alert's point.
        compose.tap(R.string.sos_route)
        assertEquals("geo", shadowOf(app).nextStartedActivity.data?.scheme)
        compose.tap(R.string.sos_ack_button)
        compose.waitForText(R.string.sos_acked_me)
        compose.tap(R.string.sos_resolve)
        compose.tap(R.string.sos_outcome_helped)
        compose.waitForText(R.string.sos_badge_resolved)
        // Later sweeps leave it resolved and its notification gone.
        compose.offMain { app.container.sync.refreshAll() }
        compose.waitForText(R.string.sos_badge_resolved)
        assertTrue(notifications.allNotifications.none { it.channelId == "aldebex_sos" })
    }

    /** Without a stored number the screen asks for one, refuses a bad one and dials a good one. */
    @Test fun callingTheSeniorAsksForTheNumberOnce() {
        raiseSos()
        val senior = runBlocking { app.container.seniors.snapshot() }.first { it.status?.activeSos != null }
        compose.tap(R.string.sos_call, senior.addressAs)
        compose.waitFor(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("123")
        compose.tap(R.string.action_save)
        compose.waitForText(R.string.error_invalid_phone)
        compose.onNode(hasSetTextAction()).performTextReplacement("09351234567")
        compose.tap(R.string.action_save)
        val dialed = dialed()
        // The stored number is dialed straight away the next time.
        compose.tap(R.string.sos_call, senior.addressAs)
        assertEquals(dialed, dialed())
        assertTrue(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
    }

    /** The Care tab's history lists the demo's past incident, which opens on its own screen. */
    @Test fun theHistoryListsAPastIncidentThatOpens() {
        compose.openFromCare(R.string.sos_history_bar)
        // A card spans the list but for the list's own padding.
        val resolved = hasText(app.getString(R.string.sos_status_resolved))
        compose.waitFor(resolved)
        val list = compose.onNode(hasScrollToIndexAction()).getBoundsInRoot()
        val card = compose.onAllNodes(hasClickAction() and resolved)[0].getBoundsInRoot()
        assertEquals((list.width - 32.dp).value, card.width.value, 1f)
        compose.tap(R.string.sos_status_resolved)
        var started: Intent? = null
        compose.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == SosActivity::class.java.name }?.also { started = it } != null }
        ActivityScenario.launch<SosActivity>(started!!)
        compose.waitForText(R.string.sos_badge_resolved)
    }

    /** More than a page of past incidents: the history pages the older ones in as it is scrolled. */
    @Test fun theHistoryPagesInOlderIncidents() {
        app.signInToDemo()
        // The senior's phone raised many SOS before, each resolved since.
        compose.offMain {
            app.onDemoSeniors { _, seniors ->
                seniors.filter { it.sos.isNotEmpty() }.forEach { s ->
                    val past = s.sos.last()
                    repeat(SosRepository.PAGE) { i -> s.sos.add(past.copy(id = "sos_past_$i", raisedAt = past.raisedAt - (i + 1) * 3_600_000L)) }
                }
            }
        }
        compose.openFromCare(R.string.sos_history_bar, signIn = false)
        val sid = compose.offMain { app.container.seniors.selected.filterNotNull().first().seniorId }
        compose.waitFor {
            runCatching { compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() } }
            compose.offMain { app.container.sos.history(sid).first().size } > SosRepository.PAGE
        }
    }

    private fun dialed(): String {
        compose.waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }
        return shadowOf(app).nextStartedActivity.data.toString()
    }
}
