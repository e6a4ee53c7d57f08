/*
 * Drives the signed-in demo through MainActivity in a phone-sized Robolectric window to check the
 * map, the safe zones, the timeline filter and the device health page. Each test starts from open,
 * which signs in, launches the activity, waits for the home's online text and taps a tab.
 * Assertions wait on on-screen text or poll the app container's repositories through runBlocking
 * until the expected state lands. The seniors helper supplies the names that the map and zone
 * messages are checked against. tapMap reaches past Compose into the osmdroid MapView to send a
 * raw touch.
 */
package app.aldebex.family

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.family.core.fa
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Map and safe zones, timeline and device health of the demo senior. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized window: the map shows above its card, as in the screenshot.
@Config(qualifiers = "w411dp-h891dp")
class SeniorViewsTest {
    @get:Rule val compose = AppComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    /**
     * Signs in before launch so the activity opens on the dashboard, and waits for the online text
     * so the tab row exists before the tap; the scenario is returned for screenshots and map taps.
     */
    private fun open(tab: Int): ActivityScenario<MainActivity> {
        app.signInToDemo()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(R.string.home_online)
        compose.tap(tab)
        return scenario
    }

    @Test fun theMapShowsTheSeniorThenAsksTheOtherForTheirLocation() {
        val scenario = open(R.string.tab_map)
        compose.waitForText(R.string.map_new_zone)
        scenario.screenshot("map")
        // The second demo senior shares location on request only.
        val (first, second) = seniors()
        // The ask button and its confirmation are expected for the second senior, whose name is
        // tapped last; the destructuring above needs at least two active seniors.
        compose.tapText(first)
        compose.tapText(second)
        compose.tap(R.string.map_ask)
        compose.waitForText(R.string.qa_where_requested, second)
        compose.waitForText(R.string.map_waiting_button)
    }

    /** Taps the map where [lat], [lon] lies, as a finger would. */
    private fun ActivityScenario<MainActivity>.tapMap(lat: Double, lon: Double) = onActivity { activity ->
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // A depth-first walk of the window's views returns the first MapView; the !! fails the
        // test if no map is laid out.
        val map = find(activity.window.decorView)!!
        // The map's projection gives the pixel of the point inside the map view, where the touch
        // must land.
        val at = map.projection.toPixels(GeoPoint(lat, lon), null)
        // Both events share one down time and the up comes 50 ms later, so the map sees a short
        // tap rather than a drag or a long press.
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, it, at.x.toFloat(), at.y.toFloat(), 0))
        }
    }

    @Test fun aSafeZoneIsEditedDrawnNamedThenDeletedFromTheZonesList() {
        val map = open(R.string.tab_map)
        // The demo starts the selected senior with three zones.
        compose.waitForText(R.string.map_zones_count, 3.fa())
        // A tap on a zone's ring opens it for editing.
        val sid = runBlocking { app.container.seniors.selected.first()!!.seniorId }
        // The zone with id zon_demo_home is looked up in the repository; first throws if the demo
        // has none.
        val home = runBlocking { app.container.location.zones(sid).first() }.first { it.id == "zon_demo_home" }
        map.tapMap(home.lat, home.lon)
        compose.waitForText(R.string.zone_edit_title)
        compose.onNode(hasSetTextAction()).performTextReplacement("Home")
        compose.tap(R.string.action_save)
        // The saved message names the zone and the first active senior, and is awaited both shown
        // and gone before the count is read again.
        compose.waitForText(R.string.zone_saved, "Home", seniors().first())
        compose.waitForNoText(R.string.zone_saved, "Home", seniors().first())
        compose.waitForText(R.string.map_zones_count, 3.fa())
        compose.tap(R.string.map_new_zone)
        compose.waitForText(R.string.zone_new_title)
        compose.onNode(hasSetTextAction()).performTextInput("Park")
        compose.tap(R.string.action_save)
        compose.waitForText(R.string.zone_saved, "Park", seniors().first())
        compose.waitForNoText(R.string.zone_saved, "Park", seniors().first())
        // Tapping the count, now four after Park, opens the zones list.
        compose.tap(R.string.map_zones_count, 4.fa())
        compose.waitForText(R.string.zones_alerts)
        // onNode needs the zone alerts switch to be the only toggleable node on the list.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { !runBlocking { app.container.settings.current() }.notify.zones }
        compose.onNodeWithContentDescription(app.getString(R.string.zones_delete, "Park")).performClick()
        compose.tap(R.string.action_delete)
        // Deleting Park is checked in the repository, back to three zones.
        compose.waitFor { runBlocking { app.container.location.zones(app.container.seniors.selected.first()!!.seniorId).first() }.size == 3 }
    }

    @Test fun theTimelineIsFilteredByCategory() {
        open(R.string.tab_timeline)
        // Formatting the zone-entered string with an empty name and matching as a substring finds
        // an entry for any zone.
        val zoneEntered = hasText(app.getString(R.string.ev_zone_entered, ""), substring = true)
        compose.waitFor(zoneEntered)
        // The meds filter hides the zone entries and the location filter brings them back.
        compose.tap(R.string.filter_meds)
        compose.waitFor(zoneEntered, gone = true)
        compose.tap(R.string.filter_location)
        compose.waitFor(zoneEntered)
    }

    @Test fun theDashboardOpensTheDeviceHealth() {
        open(R.string.tab_home)
        // The hero card's second "see all": location, then health.
        compose.waitForText(R.string.health_title)
        // Index 1 is the second see-all on the dashboard, the one after the location card's.
        compose.onAllNodes(hasText(app.getString(R.string.action_see_all)))[1].performClick()
        compose.waitForText(R.string.health_checklist)
    }

    /**
     * Names of the active seniors in the repository's order.
     */
    private fun seniors() = runBlocking { app.container.seniors.active.first() }.map { it.addressAs }
}
