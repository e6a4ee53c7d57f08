package app.aldebex.family

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.network.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    private fun waitForText(id: Int) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(app.getString(id))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun signedOutStartShowsWelcomeWithDemo() {
        ActivityScenario.launch(MainActivity::class.java)
        waitForText(R.string.welcome_demo)
        waitForText(R.string.welcome_start)
    }

    @Test fun demoSignInOpensTheDashboardOfTheDemoSenior() {
        runBlocking {
            app.container.setDemoMode(true)
            val sent = app.container.session.requestOtp("09121234567")
            val code = (sent as ApiResult.Success).value.devCode!!
            assertTrue(app.container.session.verify("09121234567", code, "Sara") is ApiResult.Success)
        }
        ActivityScenario.launch(MainActivity::class.java)
        // The hero card of the demo senior, who is online, under the four tabs.
        waitForText(R.string.home_online)
        waitForText(R.string.tab_timeline)
    }
}
