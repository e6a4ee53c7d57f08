/*
 * Draws saved safe zones and an optional draft zone as rings on an osmdroid map. update stores the
 * zones, draft, colours and typeface, and draw reads them on each map redraw. Saved zones are
 * drawn first and the draft last, so the draft sits on top. One Paint and one Point are shared by
 * every ring, so each step sets style, colour and path effect before drawing.
 */
package app.aldebex.family.map

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import androidx.annotation.ColorInt
import app.aldebex.model.SafeZone
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Draws every registered zone, plus an in-progress one, as a translucent
 * ring with its name shown above it. The in-progress zone has a dashed outline.
 */
internal class ZonesOverlay : Overlay() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var zones: List<SafeZone> = emptyList()
    private var draft: DraftZone? = null

    @ColorInt private var color = 0
    @ColorInt private var labelColor = 0
    private var typeface: Typeface = Typeface.DEFAULT_BOLD

    /** Scratch point, reused across every draw. */
    private val pixelPoint = Point()

    /**
     * Replaces all drawing state at once; nothing is redrawn here, so changes appear on the map's
     * next draw.
     */
    fun update(
        zones: List<SafeZone>,
        draft: DraftZone?,
        @ColorInt accent: Int,
        @ColorInt label: Int,
        typeface: Typeface,
    ) {
        this.zones = zones
        this.draft = draft
        // Every zone paints in the theme accent colour.
        color = accent
        labelColor = label
        this.typeface = typeface
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Only the non-shadow pass draws, so each ring is painted once per redraw.
        if (shadow) return

        val density = mapView.context.resources.displayMetrics.density
        val projection = mapView.projection

        zones.forEach { zone ->
            drawCircle(projection, mapView, canvas, density, zone.lat, zone.lon, zone.radiusM, zone.name, dashed = false)
        }
        draft?.let {
            drawCircle(projection, mapView, canvas, density, it.lat, it.lon, it.radiusM, it.name, dashed = true)
        }
    }

    private fun drawCircle(
        projection: Projection,
        mapView: MapView,
        canvas: Canvas,
        density: Float,
        lat: Double,
        lon: Double,
        radiusM: Int,
        name: String,
        dashed: Boolean,
    ) {
        projection.toPixels(GeoPoint(lat, lon), pixelPoint)
        val center = pixelPoint
        // Converts metres at the zone's own latitude and the current zoom, so rings grow and
        // shrink with zoom.
        val radiusPx = projection.metersToPixels(radiusM.toFloat(), lat, mapView.zoomLevelDouble).toFloat()

        // Translucent fill so the basemap shows through
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
        // Keeps the accent's RGB and forces alpha to 0x26 (38 of 255, about 15%); for example,
        // 0xFF3366CC becomes 0x263366CC.
        paint.color = (color and 0x00FFFFFF) or (0x26 shl 24)
        canvas.drawCircle(center.x.toFloat(), center.y.toFloat(), radiusPx, paint)

        // 2dp outline, dashed for the in-progress zone
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * density
        paint.color = color
        // Dashes are 10dp on and 6dp off; at density 2 that is 20px and 12px.
        if (dashed) paint.pathEffect = DashPathEffect(floatArrayOf(10f * density, 6f * density), 0f)
        canvas.drawCircle(center.x.toFloat(), center.y.toFloat(), radiusPx, paint)
        // Cleared so the next ring's fill is not dashed.
        paint.pathEffect = null

        // The name sits in a rounded box above the ring
        if (name.isNotBlank() && radiusPx > 18 * density) {
            // Labels appear only when the ring radius exceeds 18dp (36px at density 2), so small
            // rings at low zoom stay unlabelled.
            paint.style = Paint.Style.FILL
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 12f * density
            paint.typeface = typeface
            // Half the box width is half the text width plus 8dp of padding on each side.
            val half = paint.measureText(name) / 2f + 8f * density
            // Anchor sits 10dp above the ring; the box spans from 12dp above it to 8dp below, and
            // the text baseline is 3dp below.
            val top = center.y - radiusPx - 10f * density
            paint.color = -0x11000001
            canvas.drawRoundRect(center.x - half, top - 12f * density, center.x + half, top + 8f * density, 10f * density, 10f * density, paint)
            paint.color = labelColor
            canvas.drawText(name, center.x.toFloat(), top + 3f * density, paint)
        }
    }
}
