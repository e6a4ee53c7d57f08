/*
 * Renders the senior home, the family preview and the logo under Robolectric with native graphics,
 * and checks them through the semantics tree and a raw bitmap. Text checks go through the placed
 * helper, which counts a node only when its layout is placed, so an unplaced copy of the same text
 * cannot make an assertion pass. Taps are recorded through the callbacks and compared only after
 * the UI has gone idle.
 */
package app.aldebex.designsystem

import android.graphics.Bitmap
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.asAndroidBitmap
import app.aldebex.designsystem.components.AldebexLockup
import app.aldebex.designsystem.components.AldebexLogo
import app.aldebex.designsystem.components.LogoStyle
import app.aldebex.designsystem.components.drawLogo
import app.aldebex.designsystem.components.rasterize
import app.aldebex.designsystem.home.HomeNotice
import app.aldebex.designsystem.home.NoticeTone
import app.aldebex.designsystem.home.SeniorHomeCallbacks
import app.aldebex.designsystem.home.SeniorHomeLayout
import app.aldebex.designsystem.home.SeniorHomePreview
import app.aldebex.designsystem.home.SeniorHomeState
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Blueprint
import app.aldebex.model.Layout
import app.aldebex.model.TileId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeniorHomeTest {
    /**
     * Each test gets a fresh composition from this rule, and setContent may be called only once
     * per test.
     */
    @get:Rule val compose = createComposeRule()

    @Test
    fun homeShowsClockTilesAndSosAndReportsTaps() {
        // Tile taps are collected in order, so the assertion below also shows that no extra tile
        // was reported.
        val tapped = mutableListOf<TileId>()
        var sos = 0
        val bp = Blueprint(layout = Layout.CLASSIC, tiles = Layout.CLASSIC.defaultTiles)
        compose.setContent {
            AldebexTheme(bp) {
                SeniorHomeLayout(
                    bp,
                    SeniorHomeState.demo(),
                    SeniorHomeCallbacks(onTile = { tapped += it }, onSos = { sos++ }),
                )
            }
        }
        // The clock text is checked with placed rather than onNodeWithText, which would fail if
        // more than one node carried the text.
        assertTrue(placed("۱۰:۲۴"))
        compose.onNodeWithText("پیام").performClick()
        compose.onNodeWithText("کمک").performClick()
        // Lets pending work settle before the recorded taps are read.
        compose.waitForIdle()
        // Only MESSAGE is recorded: the second tap is the SOS button, which reaches onSos and not
        // onTile, so sos ends at 1.
        assertEquals(listOf(TileId.MESSAGE), tapped)
        assertEquals(1, sos)
    }

    @Test
    fun familyPreviewFollowsTheBlueprintAndKeepsItsTreeOut() {
        val state = SeniorHomeState.demo().copy(
            notices = listOf(HomeNotice("n1", "داروی ظهر مانده", NoticeTone.ATTENTION)),
        )
        // Held in snapshot state so that changing it below recomposes the content already set.
        var interactive by mutableStateOf(true)
        compose.setContent {
            SeniorHomePreview(
                Blueprint(layout = Layout.FOCUS, tiles = Layout.FOCUS.defaultTiles), state,
                Modifier.size(360.dp, 720.dp), interactive = interactive,
            )
        }
        assertTrue(placed("داروها"))
        assertTrue(placed("داروی ظهر مانده"))
        // With the FOCUS default tiles, the label that the first test showed to be the MESSAGE
        // tile is not placed.
        assertFalse(placed("پیام"))
        interactive = false
        // Waits for the recomposition triggered by the state change before checking placement
        // again.
        compose.waitForIdle()
        assertFalse(placed("داروها"))
        compose.onNodeWithContentDescription("پیش‌نمایش صفحهٔ خانه").assertIsDisplayed()
    }

    /** Subcomposed header variants stay in the tree unplaced; only the placed one shows. */
    private fun placed(text: String) =
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().any { it.layoutInfo.isPlaced }

    @Test
    fun logoAndLockupDraw() {
        // At density 2 the 200 by 200 pixel canvas is 100 by 100 dp; the non-null assertion makes
        // the test fail at once if nothing is returned.
        val bmp = rasterize(Density(2f), LayoutDirection.Rtl, Size(200f, 200f)) { drawLogo(LogoStyle.Mark) }!!
            .asAndroidBitmap()
        // With ARGB_8888 the alpha sits in the top 8 bits of each pixel int.
        assertTrue(bmp.config == Bitmap.Config.ARGB_8888)
        // The tile fills the middle of the mark.
        assertTrue(bmp.getPixel(100, 100) ushr 24 != 0)
        compose.setContent {
            AldebexTheme(Blueprint()) {
                AldebexLogo(Modifier.size(80.dp))
                // An empty subtitle is passed to check that the lockup still composes without one.
                AldebexLockup(subtitle = "")
            }
        }
        compose.onNodeWithContentDescription("فانوس").assertIsDisplayed()
    }
}
