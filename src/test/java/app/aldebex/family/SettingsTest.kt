/*
 * Reaches the settings hub from the demo dashboard and checks renaming, theme and log-out, the
 * notification switches, the circles page, the privacy page and the debug page. Every test goes
 * through openSettings, which initializes WorkManager, signs in, launches MainActivity, opens the
 * hub and optionally taps one of its rows. Outcomes are read back from the settings store with
 * settings(), or from the seniors and timeline repositories, inside compose.waitFor polls, so each
 * check waits for the write rather than reading it once.
 */
package app.aldebex.family

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import app.aldebex.family.data.settings.DemoScenario
import app.aldebex.family.data.settings.NotificationPrefs
import app.aldebex.family.data.settings.ThemePref
import app.aldebex.model.DoseState
import app.aldebex.model.EventPayload
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The settings hub and its pages, reached from the dashboard of the demo. */
// No size qualifiers: with them a text field in a dialog never idles (robolectric#8460).
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = AppComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    /**
     * Blocks on the store's current value so waitFor lambdas can compare plain fields.
     */
    private fun settings() = runBlocking { app.container.settings.current() }

    /**
     * page is the string resource of a hub row to open; null stays on the hub.
     */
    private fun openSettings(page: Int? = null) {
        // What the manifest's startup provider does on a device; Robolectric starts no provider.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        // The runCatching above swallows the IllegalStateException WorkManager throws if it is
        // initialized a second time in the process.
        app.signInToDemo()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.home_online)
        compose.onNodeWithContentDescription(app.getString(R.string.action_settings)).performClick()
        // The notifications row showing means the hub is composed before any page is tapped.
        compose.waitForText(R.string.settings_notifications)
        page?.let { compose.tap(it) }
    }

    @Test fun renameShowsTheNewName() {
        openSettings()
        compose.tap(R.string.action_edit)
        // The field is cleared first because text input appends to the name already there.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Sara Karimi")
        compose.tap(R.string.action_save)
        compose.waitFor(hasText("Sara Karimi"))
    }

    // A phone-sized window, so the theme, debug and log-out rows are laid out.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun switchThemeThenLogOut() {
        openSettings()
        compose.tap(R.string.settings_theme_dark)
        compose.waitFor { settings().theme == ThemePref.DARK }
        compose.tap(R.string.settings_logout)
        // The first tap asks for confirmation; the last clickable node labelled log out is taken
        // as the confirming button. The store's user must then be null and the welcome shown.
        compose.onAllNodes(hasText(app.getString(R.string.settings_logout)) and hasClickAction()).onLast().performClick()
        compose.waitFor { settings().user == null }
        compose.waitForText(R.string.welcome_start)
    }

    @Test fun eachNotificationPreferenceTurnsOffButSosStaysOn() {
        openSettings(R.string.settings_notifications)
        compose.waitForText(R.string.settings_n_family)
        // Each switch writes its own preference, once the one before has landed.
        val off = listOf<(NotificationPrefs) -> Boolean>({ !it.zones }, { !it.meds }, { !it.device }, { !it.mood }, { !it.family })
        off.forEachIndexed { i, isOff ->
            compose.onAllNodes(isToggleable() and isEnabled())[i].performScrollTo().performClick()
            compose.waitFor { isOff(settings().notify) }
        }
        // The equality also needs every NotificationPrefs property not named here to keep its
        // constructor default.
        assertEquals(NotificationPrefs(zones = false, meds = false, device = false, mood = false, family = false), settings().notify)
    }

    @Test fun theCirclesShowTheGrantsAndOneIsLeft() {
        openSettings(R.string.settings_circles)
        compose.waitForText(R.string.circles_grants)
        compose.waitForText(R.string.link_status_active)
        // The active count is taken before leaving so the drop by exactly one can be checked after
        // the confirming tap.
        val before = runBlocking { app.container.seniors.active.first() }.size
        compose.tap(R.string.circles_leave)
        compose.onAllNodes(hasText(app.getString(R.string.circles_leave)) and hasClickAction()).onLast().performClick()
        compose.waitFor { runBlocking { app.container.seniors.active.first() }.size == before - 1 }
        // A link still waiting for the senior is marked so.
        compose.offMain { app.container.seniors.claim("246810", "son", null) }
        // The claim with code 246810 and relation son adds a link the senior has not approved.
        // Until the pending label is in the list, the scroll throws; runCatching turns that into
        // another poll.
        val pending = hasText(app.getString(R.string.link_status_pending))
        compose.waitFor { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(pending) }.isSuccess }
    }

    @Test fun thePrivacyPageSaysWhatTheFamilySeesAndNever() {
        openSettings(R.string.settings_privacy)
        compose.waitForText(R.string.privacy_see_title)
        compose.waitForText(R.string.privacy_never_title)
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun debugPointsAtAnotherServerPicksAScenarioAndLeavesTheDemo() {
        openSettings(R.string.settings_debug)
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("http://localhost:8080")
        compose.tap(R.string.action_save)
        // The override is saved exactly as typed.
        compose.waitFor { settings().baseUrlOverride == "http://localhost:8080" }
        compose.tap(R.string.debug_one)
        compose.waitFor { settings().demoScenario == DemoScenario.ONE_SENIOR }
        // onNode needs exactly one toggleable node on the debug page: the demo mode switch.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { !settings().demoMode }
    }

    /** Each of the demo's simulations lands in the senior's timeline. */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun eachDebugSimulationReachesTheTimeline() {
        openSettings(R.string.settings_debug)
        // Events of all seniors are gathered, because the simulations may land on any of them.
        fun events() = runBlocking { app.container.seniors.snapshot().flatMap { app.container.timeline.events(it.seniorId).first() } }
        // Ids present before the taps are excluded, so only events the simulations add are
        // checked.
        val before = events().map { it.id }.toSet()
        listOf(R.string.debug_zone_exit, R.string.debug_battery, R.string.debug_missed_dose).forEach { compose.tap(it) }
        compose.waitFor {
            // Each simulation must yield its own payload: a zone exit, a low battery and a dose
            // logged as UNLOGGED.
            val added = events().filterNot { it.id in before }.map { it.payload }
            added.any { it is EventPayload.ZoneExited } && added.any { it is EventPayload.BatteryLow } &&
                added.any { (it as? EventPayload.DoseLogged)?.state == DoseState.UNLOGGED }
        }
    }
}
