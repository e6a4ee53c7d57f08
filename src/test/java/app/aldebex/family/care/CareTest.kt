/*
 * Drives the Care tab's editors end to end under Robolectric against the demo backend. Each test
 * opens an editor, fills fields through semantics matchers and sends. It then polls the app's
 * repositories until the change lands. The helpers read the selected senior's config and proposals
 * off the main thread. seniorDecides settles the pending proposals this test created, so the poll
 * that calls it is also what moves a proposal on. The start timestamp separates this test's
 * proposals from any the demo world already holds.
 */
package app.aldebex.family.care

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.engine.blueprint.Labels
import app.aldebex.engine.blueprint.PillPalette
import app.aldebex.engine.text.Jalali
import app.aldebex.engine.text.JalaliDate
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.family.AppComposeRule
import app.aldebex.family.FamilyApp
import app.aldebex.family.MainActivity
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.fa
import app.aldebex.family.offMain
import app.aldebex.family.onDemoSeniors
import app.aldebex.family.openFromCare
import app.aldebex.family.signInToDemo
import app.aldebex.family.tap
import app.aldebex.family.tapText
import app.aldebex.family.waitFor
import app.aldebex.family.waitForText
import app.aldebex.model.ModuleId
import app.aldebex.model.ProposalStatus
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.ThemeMode
import app.aldebex.model.TimeOfDay
import app.aldebex.model.Weekday
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Care tab's editors in demo mode: each change goes to the senior as a proposal. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CareTest {
    /**
     * Every tap, wait and offMain read in this class goes through this rule.
     */
    @get:Rule val compose = AppComposeRule()

    /**
     * The running application; its container holds the repositories the assertions read.
     */
    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    /** The selected senior's config as the app holds it. */
    private fun config(): SeniorConfigView = compose.offMain {
        // The first first() waits for a non-null selected senior, and the second waits for a
        // non-null config for that id. The result is whatever the repository holds now, not
        // necessarily the config after the latest change, so callers poll it inside waitFor.
        app.container.care.config(app.container.seniors.selected.filterNotNull().first().seniorId).filterNotNull().first()
    }

    /**
     * Taken when the test instance is built. Proposals whose createdAt is at or after this count
     * as sent by this test, in both seniorDecides and sent.
     */
    private val start = System.currentTimeMillis()

    /** Plays the senior: the proposals this test sent are decided now rather than after the demo's wait. */
    private fun seniorDecides() = compose.offMain {
        app.onDemoSeniors { demo, seniors ->
            val pending = seniors.flatMap { s -> s.proposals.filter { it.status == ProposalStatus.PENDING && it.createdAt >= start }.map { s to it.id } }
            pending.forEach { (s, id) -> demo.decide(s, id) }
            // The count lets callers write waitFor { seniorDecides() > 0 }. A zero means the
            // proposal has not reached the senior yet, so the poll tries again.
            pending.size
        }
    }

    /** The proposal this test sent, as the app's proposals list holds it. */
    private fun sent() = compose.offMain {
        // Null until a proposal created since start appears. If there are several, this returns
        // whichever one the list puts first.
        app.container.care.proposals(app.container.seniors.selected.filterNotNull().first().seniorId).first().firstOrNull { it.createdAt >= start }
    }

    /** Sends the open editor and waits until the senior has its proposal, then decides it. */
    private fun sendAndDecide() {
        compose.tap(R.string.editor_send)
        // The poll both waits for the proposal and decides it, so nothing after this runs before
        // the senior's answer.
        compose.waitFor { seniorDecides() > 0 }
    }

    private fun field(label: Int, text: String) {
        // Finds editable nodes whose text includes the label, and waits first so the editor has
        // composed before the lookup.
        val matcher = hasSetTextAction() and hasText(app.getString(label))
        compose.waitFor(matcher)
        // Takes the first match when a label repeats. A failed scroll, such as for a node outside
        // any scrollable parent, is ignored. The whole text is replaced rather than appended to.
        compose.onAllNodes(matcher)[0].apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }

    private fun pickPhoto(main: ActivityScenario<MainActivity>) {
        val photo = File(app.cacheDir, "picked.jpg")
        // Writes a real 640×480 JPEG, so the URI handed back below points at an image that
        // decodes.
        photo.outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        compose.tap(R.string.editor_pick_photo)
        main.onActivity {
            // The tap started an activity for result, which Robolectric records. receiveResult
            // feeds back RESULT_OK with the file URI as the intent data, as a system picker would.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
    }

    @Test fun theCareHubSwitchesToAnotherSenior() {
        app.signInToDemo()
        ActivityScenario.launch(MainActivity::class.java)
        compose.tap(R.string.tab_care)
        // Waits until more than one senior is active, because a switch needs a second one to move
        // to.
        val seniors = compose.offMain { app.container.seniors.active.first { it.size > 1 } }
        val selected = compose.offMain { app.container.seniors.selected.filterNotNull().first() }
        val other = seniors.first { it.seniorId != selected.seniorId }
        // The switcher is found by a description built from the currently selected senior's name.
        compose.onNode(hasContentDescription(app.getString(R.string.switcher_change, selected.addressAs))).performClick()
        compose.tapText(other.addressAs)
        // The header formatted with the other senior's name confirms the switch on screen; the
        // next line confirms it in the repository.
        compose.waitForText(R.string.care_header, other.addressAs)
        assertEquals(other.seniorId, compose.offMain { app.container.seniors.selected.first()!!.seniorId })
    }

    @Test fun aContactIsAddedWithAPhotoEditedMovedUpAndDeleted() {
        // Keeps the scenario, because pickPhoto needs its activity to deliver the picker's result.
        val main = compose.openFromCare(R.string.care_contacts)
        // Looked up again on every call, so each waitFor sees the latest config.
        fun reza() = config().contacts.orEmpty().firstOrNull { it.name == "Reza" }
        compose.tap(R.string.contacts_add)
        field(R.string.contact_name, "Reza")
        field(R.string.contact_phone, "09121110000")
        pickPhoto(main)
        // The picked photo shows in the editor, as an image described by the contact's name,
        // before anything is sent.
        compose.waitFor(hasContentDescription("Reza") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Image))
        // The senior lets contacts change without asking: the demo applies it by itself.
        compose.tap(R.string.editor_send)
        // A photo media id on the saved contact shows the photo went out with it.
        compose.waitFor { reza()?.photoMediaId != null }

        // Tapping the listed contact reopens its editor for the relation change.
        compose.tapText("Reza")
        field(R.string.contact_relation, "Neighbour")
        compose.tap(R.string.editor_send)
        compose.waitFor { reza()?.relation == "Neighbour" }

        // Recorded before reordering: one move up must lower it by exactly one, for example from 3
        // to 2.
        val before = reza()!!.order
        compose.tap(R.string.contacts_reorder)
        compose.onNode(hasContentDescription(app.getString(R.string.contacts_move_up, "Reza"))).performClick()
        compose.tap(R.string.contacts_save_order)
        compose.waitFor { reza()!!.order == before - 1 }

        // The row's delete button opens a confirmation. The tap on the next line confirms it with
        // the same name-formatted label.
        compose.onNode(hasContentDescription(app.getString(R.string.contacts_delete, "Reza"))).performClick()
        compose.tap(R.string.contacts_delete, "Reza")
        compose.waitFor { reza() == null }
    }

    // A shorter window, so the list of medicines runs under the add button.
    @Config(qualifiers = "w411dp-h560dp")
    @Test fun aMedicineIsAddedOnItsScheduleThenPausedResumedAndDeleted() {
        compose.openFromCare(R.string.care_meds)
        fun aspirin() = config().medications.orEmpty().firstOrNull { it.name == "Aspirin" }
        compose.tap(R.string.meds_add)
        field(R.string.meds_name, "Aspirin")
        // The assertion below shows the schedule ends up as 8:00 followed by the added 21:00.
        // Hours are matched in the digits fa() produces.
        compose.tap(R.string.editor_add_time)
        compose.tapText(21.fa())
        compose.tap(R.string.action_ok)
        // The day button is found by its weekday name, looked up by Weekday.SAT's ordinal in the
        // Saturday-first list.
        compose.onNode(hasContentDescription(PersianCalendarNames.weekdaysSaturdayFirst[Weekday.SAT.ordinal])).performScrollTo().performClick()
        compose.tap(R.string.pill_color_blue)
        sendAndDecide()
        compose.waitFor { aspirin() != null }
        assertEquals(listOf(TimeOfDay(8, 0), TimeOfDay(21, 0)), aspirin()!!.schedule.times)
        assertEquals(setOf(Weekday.SAT), aspirin()!!.schedule.days)
        // The stored colour is the hex of the palette entry whose name equals that literal.
        assertEquals(PillPalette.ALL.first { it.name == "آبی" }.hex, aspirin()!!.color)

        // The list scrolled to its end: the last medicine's switch lies clear of the add button.
        val pause = isToggleable() and hasAnyAncestor(hasText("Aspirin", substring = true))
        // A scroll far larger than the list lands on its end, where Aspirin was added last.
        compose.onNode(hasScrollToIndexAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
        // The new medicine must first show as on: it starts enabled.
        compose.waitFor(pause and isOn())
        compose.onNode(pause).performClick()
        // Pausing is itself a proposal that the senior has to decide.
        compose.waitFor { seniorDecides() > 0 }
        compose.waitFor { aspirin()?.enabled == false }
        // Resumed once the list shows it paused.
        compose.waitFor(pause and isOff())
        // The list must show the switch off before it is tapped again. A tap on the stale on-state
        // would not resume the medicine.
        compose.onNode(pause).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitFor { seniorDecides() > 0 }
        compose.waitFor { aspirin()?.enabled == true }

        // The delete button is scoped to Aspirin's row; the tap that follows confirms the delete.
        compose.onNode(hasContentDescription(app.getString(R.string.meds_delete)) and hasAnyAncestor(hasText("Aspirin", substring = true))).performClick()
        compose.tap(R.string.meds_delete)
        compose.waitFor { seniorDecides() > 0 }
        compose.waitFor { aspirin() == null }
    }

    @Test fun aReminderOnAJalaliDateIsAddedThenDeleted() {
        compose.openFromCare(R.string.care_reminders)
        fun doctor() = config().reminders.orEmpty().firstOrNull { it.title == "Doctor" }
        compose.tap(R.string.reminders_add)
        field(R.string.reminders_title_label, "Doctor")
        compose.tap(R.string.reminders_once)
        // The tenth of next month in the Jalali calendar, at 11:30.
        compose.tap(R.string.reminders_pick_date)
        compose.onNode(hasContentDescription(app.getString(R.string.picker_next_month))).performClick()
        compose.tapText(10.fa())
        compose.tap(R.string.action_ok)
        compose.tap(R.string.reminders_pick_time)
        compose.tapText(11.fa())
        compose.tapText(30.fa())
        compose.tap(R.string.action_ok)
        sendAndDecide()
        // Today is taken in Formats.zone, the zone the expected instant below is built in, so both
        // use the same calendar day.
        val today = JalaliDate.of(LocalDate.now(Formats.zone))
        val next = JalaliMonth(today.year, today.month).next()
        // The tenth of that Jalali month at 11:30 local time in Formats.zone, as epoch millis
        // compared with oneOffAt.
        val expected = Jalali.toGregorian(next.year, next.month, 10).atTime(11, 30).atZone(Formats.zone).toInstant().toEpochMilli()
        compose.waitFor { doctor() != null }
        assertEquals(expected, doctor()!!.schedule.oneOffAt)

        compose.onNode(hasContentDescription(app.getString(R.string.reminders_delete)) and hasAnyAncestor(hasText("Doctor", substring = true))).performClick()
        compose.tap(R.string.reminders_delete)
        compose.waitFor { seniorDecides() > 0 }
        compose.waitFor { doctor() == null }
    }

    /** A changed theme shows in the preview, goes out as one proposal, waits for the senior, then applies. */
    @Test fun theHomeScreenEditorPreviewsAndProposesAThemeThatTheSeniorApplies() {
        compose.openFromCare(R.string.care_home_layout)
        // Picks the contrast theme by its label; the preview must report the change before
        // anything is sent.
        compose.tapText(Labels.theme(ThemeMode.CONTRAST))
        compose.waitForText(R.string.home_editor_preview_changed)
        // The send button's label carries the change count, here one in fa() digits.
        compose.tap(R.string.editor_send_n, 1.fa())
        // Pending first shows the theme waits for the senior, and the config is not changed until
        // after the decision.
        compose.waitFor { sent()?.status == ProposalStatus.PENDING }
        compose.waitFor { seniorDecides() > 0 }
        compose.waitFor { sent()?.status == ProposalStatus.APPLIED }
        compose.waitFor { config().blueprint!!.theme == ThemeMode.CONTRAST }
        // The applied proposal names the senior.
        val name = compose.offMain { app.container.seniors.selected.filterNotNull().first() }.addressAs
        // The message variant depends on whether the proposal needed approval. Its second argument
        // is left empty, so the check below looks for this text as a substring of what the screen
        // shows.
        val applied = app.getString(if (sent()!!.requiresApproval) R.string.proposal_applied_ask else R.string.proposal_applied_auto, name, "")
        assertTrue(applied.contains(name))
        compose.waitFor(hasText(applied, substring = true))
    }

    /** A module switched off is proposed, listed as pending and withdrawn. */
    @Test fun aModuleToggleIsProposedThenWithdrawn() {
        compose.openFromCare(R.string.care_modules)
        // Whether the album is on before the test, to check the switch against now and the config
        // against after the withdrawal.
        val album = ModuleId.ALBUM in config().blueprint!!.modules
        // Relies on the screen listing one switch per module in ModuleId order, with no other
        // toggleable before them.
        val albumSwitch = { compose.onAllNodes(isToggleable())[ModuleId.ALBUM.ordinal] }
        // The switches show the senior's modules before one is flipped.
        compose.waitFor { runCatching { albumSwitch().assert(if (album) isOn() else isOff()) }.isSuccess }
        albumSwitch().apply { runCatching { performScrollTo() } }.performClick()
        compose.tap(R.string.editor_send_n, 1.fa())
        compose.waitFor { sent()?.status == ProposalStatus.PENDING }
        // The newest proposal comes first.
        compose.tap(R.string.action_cancel)
        compose.waitForText(R.string.proposal_cancelled_pill)
        compose.waitFor { sent()?.status == ProposalStatus.CANCELLED }
        // Withdrawn before any decision, so the album's setting stays as it was.
        assertEquals(album, ModuleId.ALBUM in config().blueprint!!.modules)
    }
}
