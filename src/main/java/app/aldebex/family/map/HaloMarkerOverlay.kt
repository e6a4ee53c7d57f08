/*
 * Draws one member's location fix as a marker, skipping shadow passes and an unset fix. The caller
 * sets the public fields, then draw projects the fix into the reused Point and paints the accuracy
 * disc, shadow, white ring, dot and initial in that order, so later layers cover earlier ones.
 */
package app.aldebex.family.map

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface

import app.aldebex.model.LocationFix

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * A single member marker as a custom-drawn overlay: a coloured dot with the member's
 * initial, ringed in white, over an accuracy disc.
 */
internal class HaloMarkerOverlay : Overlay() {
    var fix: LocationFix? = null
    var color: Int = 0xFF0A6B6B.toInt()
    var initial: String = ""
    var typeface: Typeface = Typeface.DEFAULT_BOLD

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pt = Point()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        val f = fix ?: return
        val proj = mapView.projection
        proj.toPixels(GeoPoint(f.lat, f.lon), pt)
        val dp = mapView.context.resources.displayMetrics.density
        // Accuracy disc.
        val acc = f.accuracyM ?: 0f
        // A null or non-positive accuracy draws no disc.
        if (acc > 0f) {
            val r = proj.metersToPixels(acc, f.lat, mapView.zoomLevelDouble)
            paint.style = Paint.Style.FILL
            // Keeps color's RGB but sets alpha 0x30, e.g. 0xFF0A6B6B becomes 0x300A6B6B; the
            // outline below uses alpha 0x80.
            paint.color = (color and 0x00FFFFFF) or 0x30000000
            canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f * dp
            paint.color = (color and 0x00FFFFFF) or 0x80000000.toInt()
            canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), r, paint)
        }
        val cx = pt.x.toFloat()
        val cy = pt.y.toFloat()
        val rad = 15f * dp
        paint.style = Paint.Style.FILL
        paint.color = 0x40000000 // soft shadow
        // Offset 2dp down at the ring's radius, so it shows only below the ring.
        canvas.drawCircle(cx, cy + 2f * dp, rad + 3f * dp, paint)
        paint.color = 0xFFFFFFFF.toInt() // white ring
        canvas.drawCircle(cx, cy, rad + 3f * dp, paint)
        paint.color = color
        canvas.drawCircle(cx, cy, rad, paint)
        if (initial.isNotEmpty()) {
            paint.color = 0xFFFFFFFF.toInt()
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 15f * dp
            paint.typeface = typeface
            // drawText's y is the baseline, so shifting it down 5.5dp roughly centres the 15dp
            // glyph.
            canvas.drawText(initial, cx, cy + 5.5f * dp, paint)
        }
    }
}
