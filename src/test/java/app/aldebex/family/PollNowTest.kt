package app.aldebex.family

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.aldebex.family.sync.FamilyPollWorker
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The debug page's background poll. A class of its own: WorkManager stays bound to the first
 * application that initializes it in a JVM, and each test class has its own JVM.
 */
@RunWith(AndroidJUnit4::class)
class PollNowTest {
    @get:Rule val compose = AppComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    /** A network with internet that the system has validated, which the polls wait for. */
    private fun online() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun pollNowRunsTheSweepInTheBackgroundAndTheInlinePollSaysItWorked() {
        online()
        WorkManager.initialize(app, Configuration.Builder().build())
        app.signInToDemo()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.home_online)
        compose.onNodeWithContentDescription(app.getString(R.string.action_settings)).performClick()
        compose.tap(R.string.settings_debug)
        // The button hands the poll to WorkManager, which runs the sweep once the network is up.
        compose.tap(R.string.debug_poll_now)
        val work = WorkManager.getInstance(app)
        compose.waitFor { work.getWorkInfosForUniqueWork(FamilyPollWorker.NOW).get().single().state == WorkInfo.State.SUCCEEDED }
        compose.tap(R.string.debug_poll_inline)
        compose.waitForText(R.string.debug_poll_ok)
    }
}
