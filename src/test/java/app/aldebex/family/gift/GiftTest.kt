/*
 * Walks the gift wizard in demo mode, page by page. It starts with an empty address that the
 * wizard refuses, then fills address, relation and two contacts, picks a template and creates the
 * pack. The pack is read back from the gifts repository, and the shared text and card image are
 * checked against it. The app is then reopened to see the pack listed as active.
 */
package app.aldebex.family.gift

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.family.AppComposeRule
import app.aldebex.family.FamilyApp
import app.aldebex.family.MainActivity
import app.aldebex.family.R
import app.aldebex.family.core.GiftCodes
import app.aldebex.family.offMain
import app.aldebex.family.signInToDemo
import app.aldebex.family.tap
import app.aldebex.family.waitFor
import app.aldebex.family.waitForText
import app.aldebex.family.link.readQr
import app.aldebex.network.ApiResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A setup pack for a senior whose phone is not set up yet, made from the home in demo mode. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class GiftTest {
    @get:Rule val compose = AppComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    private fun field(label: Int, text: String) {
        // Editable nodes are found by their label text; the wait lets the page compose first.
        val matcher = hasSetTextAction() and hasText(app.getString(label))
        compose.waitFor(matcher)
        // Takes the first match and ignores a failed scroll, then replaces the whole field text.
        compose.onAllNodes(matcher)[0].apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }

    @Test fun theGiftWizardRefusesAMissingAddressThenCreatesAPackAndSharesItsCard() {
        app.signInToDemo()
        val main = ActivityScenario.launch(MainActivity::class.java)
        compose.tap(R.string.switcher_add)
        compose.tap(R.string.add_gift_title)
        compose.tap(R.string.action_continue)
        // Continuing with no address must show the address problem before anything is filled.
        compose.waitForText(R.string.gift_problem_address)
        field(R.string.gift_address_label, "Maman")
        field(R.string.gift_review_relation, "Daughter")
        compose.tap(R.string.action_continue)
        listOf("Ali" to "09121112222", "Sara" to "09123334444").forEach { (name, phone) ->
            field(R.string.contact_name, name)
            field(R.string.contact_phone, phone)
            compose.tap(R.string.gift_add_manual)
            // Waits until the contact is listed before the next one is entered.
            compose.waitFor(hasText(name))
        }
        // The first contact is the emergency one unless another is picked; a template says what it does.
        repeat(2) { compose.tap(R.string.action_continue) }
        compose.tap(R.string.template_low_vision)
        compose.waitForText(R.string.template_low_vision_body)
        compose.tap(R.string.action_continue)
        compose.tap(R.string.gift_create)
        compose.waitForText(R.string.gift_card_title)
        compose.waitFor(hasContentDescription(app.getString(R.string.gift_card_qr_desc)))
        // The cast fails the test if the refresh returns a Failure.
        val packs = compose.offMain { app.container.gifts.refresh() } as ApiResult.Success
        val pack = packs.value.first { it.addressAs == "Maman" }

        compose.tap(R.string.gift_share)
        // Sharing starts a chooser, which Robolectric records; the actual send intent sits inside
        // it.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text may hold the code raw or in its display form.
        assertTrue(shared, shared.contains(pack.code) || shared.contains(GiftCodes.display(pack.code)))
        // The card image goes with it: the QR in it reads back as the pack's payload.
        val card = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.files", card.authority)
        // Relies on the card file sitting directly in cacheDir, under the URI's last path segment.
        val image = File(app.cacheDir, card.lastPathSegment!!).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(GiftCardLayout.WIDTH, image.width)
        // The QR decoded from the card must appear in the shared text.
        assertTrue(shared.contains(readQr(image)))
        // Adding a senior lists the pack, still to be claimed.
        main.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.tap(R.string.switcher_add)
        compose.waitForText(R.string.gift_status_active)
    }
}
