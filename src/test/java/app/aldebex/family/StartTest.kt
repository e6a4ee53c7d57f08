/*
 * Covers the signed-out welcome, demo sign-in, the notification permission card, sign-in by phone
 * and code, linking a first senior by code or QR, and deep links. Most tests call signInToDemo
 * before launching MainActivity; sendCodeTo instead starts signed out and reaches the code screen
 * through the welcome's demo button. Steps wait for string resources through the compose rule,
 * while permission answers, camera results and started intents are faked or read through
 * Robolectric shadows of the activity and application. field finds a text field by its label.
 */
package app.aldebex.family

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.family.gift.qrBitmap
import app.aldebex.model.LinkStatus
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = AppComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    /**
     * No sign-in precedes the launch, so the welcome screen is expected with both its demo and
     * start actions.
     */
    @Test fun signedOutStartShowsWelcomeWithDemo() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.welcome_demo)
        compose.waitForText(R.string.welcome_start)
        // The start command's screenshot (README).
        scenario.screenshot("welcome")
    }

    /**
     * Robolectric never answers a permission request, so the test reads the request from the
     * activity's shadow and replies denied itself. After one answer the card's tap opens the app's
     * notification settings instead of asking again.
     */
    @Test fun addingASeniorAsksForNotificationsOnceThenOffersTheSettings() {
        app.signInToDemo()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.switcher_add)
        compose.onNodeWithText(app.getString(R.string.switcher_add)).performClick()
        compose.waitForText(R.string.notif_permission_title)
        compose.tap(R.string.notif_permission_title)
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            // Exactly one permission is asked for, notifications.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // Answered once: the card now leads to the app's notification settings.
        compose.waitForText(R.string.notif_permission_blocked)
        compose.tap(R.string.notif_permission_title)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun demoSignInOpensTheDashboardOfTheDemoSenior() {
        app.signInToDemo()
        ActivityScenario.launch(MainActivity::class.java)
        // The hero card of the demo senior, who is online, under the four tabs.
        compose.waitForText(R.string.home_online)
        compose.waitForText(R.string.tab_timeline)
        // Ringing the phone sends the command and shows how it goes.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(app.getString(R.string.qa_ring)))
        compose.onNodeWithText(app.getString(R.string.qa_ring)).performClick()
        compose.waitForText(R.string.qa_ring_ringing)
        // Another senior ends their link on their phone: the home says so.
        compose.offMain {
            // The last demo senior's link is set to REVOKED on the demo side, and refresh makes
            // the repository see it.
            app.onDemoSeniors { _, seniors -> seniors.last().apply { link = link.copy(status = LinkStatus.REVOKED) } }
            app.container.seniors.refresh()
        }
        compose.waitForText(R.string.home_ended_notice)
    }

    /**
     * Signs in through the phone screen rather than signInToDemo, ending on the code screen for
     * the given phone.
     */
    private fun sendCodeTo(phone: String) {
        ActivityScenario.launch(MainActivity::class.java)
        // The welcome's demo button switches to the demo, then goes on as signing in does.
        compose.tap(R.string.welcome_demo)
        compose.waitForText(R.string.auth_phone_title)
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        compose.onNodeWithText(app.getString(R.string.auth_phone_send)).performClick()
        compose.waitForText(R.string.auth_otp_title)
    }

    /**
     * Matches a text field by its label, which the field's text semantics carry.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))

    /**
     * A new member names themself after the code step, then links a senior. The code field is
     * checked case by case: five digits give the incomplete error; the sixth digit makes the code
     * whole but with no relation the relation error shows; 000000 is not found; 246810 leads to
     * the pending screen.
     */
    @Test fun aNewMemberNamesThemselfThenLinksTheirFirstSenior() {
        sendCodeTo("09351234567")
        compose.tap(R.string.auth_dev_code_fill)
        compose.waitForText(R.string.auth_name_title)
        compose.onNode(hasSetTextAction()).performTextInput("Sara")
        compose.tap(R.string.action_continue)
        // The first run: add a senior by the code on their phone.
        compose.waitForText(R.string.onboarding_title)
        // More than one node carries the add-link text, so the first is scrolled to and clicked.
        compose.onAllNodes(hasText(app.getString(R.string.add_link_title)))[0].performScrollTo().performClick()
        compose.waitForText(R.string.link_title)
        field(R.string.link_code_label).performTextInput("12345")
        compose.tap(R.string.link_submit)
        compose.waitForText(R.string.link_code_incomplete)
        // The appended 0 makes 12345 a six-digit code, 123450.
        field(R.string.link_code_label).performTextInput("0")
        compose.tap(R.string.link_submit)
        compose.waitForText(R.string.link_relation_missing)
        field(R.string.link_relation_label).performTextInput("son")
        field(R.string.link_code_label).performTextClearance()
        field(R.string.link_code_label).performTextInput("000000")
        compose.tap(R.string.link_submit)
        compose.waitForText(R.string.error_code_not_found)
        field(R.string.link_code_label).performTextClearance()
        field(R.string.link_code_label).performTextInput("246810")
        compose.tap(R.string.link_submit)
        compose.waitForText(R.string.link_pending_title)
        // The senior approves on their phone; the waiting screen turns into the senior.
        app.container.demoControls!!.approvePendingLinks()
        compose.waitForText(R.string.link_approved_title)
        compose.onNodeWithText(app.getString(R.string.link_open_dashboard)).performClick()
        compose.waitForText(R.string.tab_timeline)
    }

    /** The link code is read from a picture of the senior's QR; a picture without one is refused. */
    @Test fun theLinkCodeIsScannedFromTheSeniorsQr() {
        app.signInToDemo()
        val main = ActivityScenario.launch(MainActivity::class.java)
        compose.tap(R.string.switcher_add)
        compose.tap(R.string.add_link_title)
        // Taps scan and continue, then answers the camera's started activity with the picture in
        // the data extra, as a thumbnail capture returns it.
        fun scan(picture: Bitmap) {
            compose.tap(R.string.link_scan)
            compose.tap(R.string.action_continue)
            main.onActivity {
                val camera = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
            }
        }
        // A blank 64 by 64 picture holds no QR, so the code is refused.
        scan(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        compose.waitForText(R.string.link_qr_invalid)
        // A 300-pixel QR of the link URI yields code 482913 in the field.
        scan(qrBitmap("aldebex://link?code=482913", 300))
        compose.waitFor(hasText("482913"))
    }

    /** A link with a code opens the link screen filled in; a notification's intent opens a senior's timeline. */
    @Test fun deepLinksOpenTheLinkScreenFilledInAndASeniorsTimeline() {
        app.signInToDemo()
        // The explicit class makes the view intent open MainActivity directly; use closes that
        // scenario before the next launch.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("aldebex://link?code=135790")).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            compose.waitForText(R.string.link_title)
            compose.waitFor(hasText("135790"))
        }
        // Waits until more than one senior is active, so the last one is not the selected senior.
        val other = compose.offMain { app.container.seniors.active.first { it.size > 1 } }.last()
        ActivityScenario.launch<MainActivity>(MainActivity.openTimeline(app, other.seniorId))
        compose.waitForText(R.string.timeline_title)
        // Opening the timeline intent must also switch the selected senior to that one.
        compose.waitFor { compose.offMain { app.container.seniors.selected.first() }?.seniorId == other.seniorId }
    }

    @Test fun phoneAndOtpSignInShowsAWrongCodeThenLandsOnHome() {
        // 000111 is rejected with the invalid-code error; the fill button then enters the code and
        // lands on home.
        sendCodeTo(DEMO_PHONE)
        compose.onNode(hasSetTextAction()).performTextInput("000111")
        compose.waitForText(R.string.error_otp_invalid)
        compose.onNodeWithText(app.getString(R.string.auth_dev_code_fill)).performScrollTo().performClick()
        compose.waitForText(R.string.home_online)
    }
}
