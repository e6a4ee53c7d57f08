package app.aldebex.family

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.family.sos.SosActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** An SOS of the demo senior: its alert and its screen. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SosTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    @Test fun aSimulatedSosAlertsAndOpensItsScreenWithTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.signInToDemo()
        val main = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.home_online)
        // The app in front, as the process lifecycle tells it on a device (Robolectric starts no
        // startup provider).
        main.onActivity { app.container.visibility.onStart(it) }
        app.container.demoControls!!.triggerSos()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var started: Intent? = null
        compose.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == SosActivity::class.java.name }?.also { started = it } != null }
        assertTrue(notifications.allNotifications.any { it.channelId == "aldebex_sos" })
        val scenario = ActivityScenario.launch<SosActivity>(started!!)
        compose.waitForText(R.string.sos_ack_button)
        scenario.screenshot("sos")
        // The map opens outside the app, on the alert's point.
        compose.tap(R.string.sos_route)
        assertEquals("geo", shadowOf(app).nextStartedActivity.data?.scheme)
    }
}
