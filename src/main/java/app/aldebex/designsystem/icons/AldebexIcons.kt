/*
 * Builds the app's icon set as Compose ImageVectors from SVG-style path strings on a 24-unit
 * viewport. Two helpers generate path strings for rounded rectangles and circles, and icon()
 * parses each string and adds it as a black, round-capped stroke, optionally inside a group
 * rotated about the centre. Each public icon is a lazy property, so its vector is built on first
 * read and that same instance is returned afterwards. tile() maps each TileId to one of these
 * properties.
 */
package app.aldebex.designsystem.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

import app.aldebex.model.TileId

/**
 * App icons, authored as 24x24 stroked paths (round caps/joins) and built lazily into reusable
 * [ImageVector]s.
 */
object AldebexIcons {
    /**
     * Stroke width in viewport units, shared by every path; at the 24dp default size one unit is
     * one dp.
     */
    private const val STROKE = 1.8f

    // ── helpers ──
    private fun roundRect(x: Float, y: Float, w: Float, h: Float, r: Float) =
        "M${x + r},${y} h${w - 2 * r} a$r,$r 0 0,1 $r,$r v${h - 2 * r} a$r,$r 0 0,1 ${-r},$r h${-(w - 2 * r)} a$r,$r 0 0,1 ${-r},${-r} v${-(h - 2 * r)} a$r,$r 0 0,1 $r,${-r} z"

    /**
     * Draws the circle as two half-circle arcs, because one SVG arc whose start and end points
     * coincide draws nothing; circle(12f, 12f, 9f) starts at (3,12), arcs to (21,12), then arcs
     * back.
     */
    private fun circle(cx: Float, cy: Float, r: Float) =
        "M${cx - r},$cy a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0"

    /**
     * The name gets the "aldebex." prefix, and with the default rotate of 0 no group is added, so
     * the paths sit directly at the root.
     */
    private fun icon(name: String, paths: Array<String>, rotate: Float = 0f): ImageVector =
        ImageVector.Builder(
            name = "aldebex.$name", defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f,
        ).apply {
            // rotation is applied around the viewport centre
            if (rotate != 0f) addGroup(rotate = rotate, pivotX = 12f, pivotY = 12f)
            // Each string becomes its own stroked path with no fill, so open lines and closed
            // shapes both render as outlines of the same width.
            paths.forEach { d ->
                addPath(
                    pathData = addPathNodes(d),
                    stroke = SolidColor(Color.Black), strokeLineWidth = STROKE,
                    strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
                )
            }
            // Pairs with the addGroup call above under the same condition, so a group is closed
            // only when one was opened.
            if (rotate != 0f) clearGroup()
        }.build()

    /**
     * The vector is built on the first read of the property, and every later read returns that
     * instance.
     */
    val call: ImageVector by lazy {
        icon("call", arrayOf("M5 4h4l2 5-2.5 1.5a11 11 0 0 0 5 5L15 13l5 2v4a2 2 0 0 1-2 2A16 16 0 0 1 3 6a2 2 0 0 1 2-2z"))
    }
    val message: ImageVector by lazy {
        icon("msg", arrayOf("M21 12a8 8 0 0 1-11.6 7.1L4 20l1-4.5A8 8 0 1 1 21 12z"))
    }
    val pill: ImageVector by lazy {
        // Height 7 equals 2r, so roundRect's vertical edges have zero length and the ends become
        // semicircles. The group turns the capsule and its middle divider by -45 degrees about
        // (12,12).
        icon("pill", arrayOf(roundRect(3f, 8.5f, 18f, 7f, 3.5f), "M12 8.5v7"), rotate = -45f)
    }
    val calendar: ImageVector by lazy {
        icon("cal", arrayOf(roundRect(3.5f, 5f, 17f, 15f, 3f), "M8 3v4M16 3v4M3.5 10h17"))
    }
    val eye: ImageVector by lazy {
        icon("eye", arrayOf("M2 12s3.6-6.5 10-6.5S22 12 22 12s-3.6 6.5-10 6.5S2 12 2 12z", circle(12f, 12f, 2.8f)))
    }
    val sos: ImageVector by lazy {
        // An outer ring and an inner ring, joined by four diagonal spokes that run from near the
        // outer ring to near the inner one.
        icon("sos", arrayOf(circle(12f, 12f, 9f), circle(12f, 12f, 3.5f), "M5.6 5.6l3.9 3.9M14.5 14.5l3.9 3.9M18.4 5.6l-3.9 3.9M9.5 14.5l-3.9 3.9"))
    }
    val mic: ImageVector by lazy {
        icon("mic", arrayOf(roundRect(9f, 3f, 6f, 11f, 3f), "M5.5 11.5a6.5 6.5 0 0 0 13 0M12 18v3"))
    }
    val users: ImageVector by lazy {
        icon("users", arrayOf(circle(9f, 8.5f, 3.2f), "M3 20a6 6 0 0 1 12 0", circle(17f, 9.5f, 2.5f), "M17.5 14.6a4.6 4.6 0 0 1 4 4.4"))
    }
    val grid: ImageVector by lazy {
        icon("grid", arrayOf(roundRect(4f, 4f, 6.5f, 6.5f, 1.8f), roundRect(13.5f, 4f, 6.5f, 6.5f, 1.8f), roundRect(4f, 13.5f, 6.5f, 6.5f, 1.8f), roundRect(13.5f, 13.5f, 6.5f, 6.5f, 1.8f)))
    }
    val volume: ImageVector by lazy {
        icon("vol", arrayOf("M4 9.5v5h3.5L12 18.5v-13L7.5 9.5H4z", "M15.5 9a4.2 4.2 0 0 1 0 6M18 6.5a7.8 7.8 0 0 1 0 11"))
    }
    val heart: ImageVector by lazy {
        icon("heart", arrayOf("M12 20s-7.5-4.6-7.5-10A4.3 4.3 0 0 1 12 7.4 4.3 4.3 0 0 1 19.5 10c0 5.4-7.5 10-7.5 10z"))
    }
    val home: ImageVector by lazy {
        icon("home", arrayOf("M4 11l8-7 8 7v8.5a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 4 19.5V11z", "M10 21v-6h4v6"))
    }
    val clock: ImageVector by lazy {
        icon("clock", arrayOf(circle(12f, 12f, 9f), "M12 7v5.2l3.3 2"))
    }
    val check: ImageVector by lazy {
        icon("check", arrayOf("M5 12.5l4.5 4.5L19 7.5"))
    }
    val close: ImageVector by lazy {
        icon("close", arrayOf("M6 6l12 12M18 6L6 18"))
    }
    val user: ImageVector by lazy {
        icon("user", arrayOf(circle(12f, 8f, 3.6f), "M5 20.5a7 7 0 0 1 14 0"))
    }
    val gift: ImageVector by lazy {
        // The last two paths are mirrored bow loops that both start and end at (12,7), the top of
        // the ribbon line.
        icon("gift", arrayOf(roundRect(4f, 10f, 16f, 10.5f, 2f), "M3 7h18v3H3z", "M12 7v13.5", "M12 7c-1.5-3.5-5.5-3.5-5.5-1 0 1 1 1 5.5 1z", "M12 7c1.5-3.5 5.5-3.5 5.5-1 0 1-1 1-5.5 1z"))
    }
    val wave: ImageVector by lazy {
        icon("wave", arrayOf("M4 11v2M8 8v8M12 4.5v15M16 8.5v7M20 11v2"))
    }
    val photo: ImageVector by lazy {
        icon("photo", arrayOf(roundRect(3.5f, 5f, 17f, 14f, 3f), circle(9f, 10f, 1.8f), "M5 17l4.5-4.5 3 3 2.5-2.5 4 4"))
    }
    val location: ImageVector by lazy {
        icon("location", arrayOf("M12 21s-6.5-6.2-6.5-11a6.5 6.5 0 0 1 13 0c0 4.8-6.5 11-6.5 11z", circle(12f, 10f, 2.4f)))
    }
    val alert: ImageVector by lazy {
        // The 0.1-unit segment at y 17.5 shows as a dot, because its round caps extend past both
        // ends.
        icon("alert", arrayOf("M12 4l9 16H3L12 4z", "M12 10v4.5M12 17.5v.1"))
    }
    val battery: ImageVector by lazy {
        icon("battery", arrayOf(roundRect(3f, 7.5f, 16f, 9f, 2f), "M21 10.5v3"))
    }
    val shield: ImageVector by lazy {
        icon("shield", arrayOf("M12 3l7.5 3v5.5c0 4.6-3.1 8.2-7.5 9.5-4.4-1.3-7.5-4.9-7.5-9.5V6L12 3z", "M8.8 12l2.3 2.3 4.2-4.6"))
    }

    val plus: ImageVector by lazy {
        icon("plus", arrayOf("M12 5v14M5 12h14"))
    }
    val arrowUp: ImageVector by lazy {
        icon("arrow_up", arrayOf("M12 19V5M6 11l6-6 6 6"))
    }
    val arrowDown: ImageVector by lazy {
        icon("arrow_down", arrayOf("M12 5v14M6 13l6 6 6-6"))
    }
    val delete: ImageVector by lazy {
        icon("delete", arrayOf("M4 7h16M9.5 7V4.5h5V7", "M6 7l1 12.5a1.5 1.5 0 0 0 1.5 1.5h7a1.5 1.5 0 0 0 1.5-1.5L18 7", "M10 11v6M14 11v6"))
    }
    val logout: ImageVector by lazy {
        icon("logout", arrayOf("M14 4H6.5A1.5 1.5 0 0 0 5 5.5v13A1.5 1.5 0 0 0 6.5 20H14", "M10 12h10M16.5 8.5L20 12l-3.5 3.5"))
    }
    val health: ImageVector by lazy {
        // A heartbeat line across a rounded card.
        icon("health", arrayOf(roundRect(3f, 5f, 18f, 14f, 3f), "M6 12h3l1.5-3 3 6 1.5-3h3"))
    }
    val bug: ImageVector by lazy {
        // Radius 4.5 is half the width 9, so the body's top and bottom are semicircles, joined by
        // straight sides of 12 - 9 = 3 units.
        icon("bug", arrayOf(roundRect(7.5f, 8f, 9f, 12f, 4.5f), "M9.5 8a2.5 2.5 0 0 1 5 0", "M3.5 12h4M16.5 12h4M4.5 18l3-1.5M19.5 18l-3-1.5M4.5 6l3 2M19.5 6l-3 2"))
    }

    /** the glyph for a home [TileId]. */
    fun tile(tile: TileId): ImageVector = when (tile) {
        // With no else branch, this when expression must be exhaustive, so a new TileId needs a
        // mapping here before the code compiles.
        TileId.CALL -> call
        TileId.MESSAGE -> message
        TileId.MEDS -> pill
        TileId.TODAY -> calendar
        TileId.READ -> eye
        TileId.MORE -> grid
        TileId.ALBUM -> photo
        TileId.FAMILY -> users
    }
}
