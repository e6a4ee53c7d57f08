/*
 * Hosts a single osmdroid MapView inside Compose and keeps its overlays in step with the given
 * content. The view and a MapHolder of overlays are created once and remembered. Every
 * recomposition runs the update block, which pushes zones, trail, marker, colors and touch
 * settings and then redraws. The holder also keeps the last camera key, so the view moves only
 * when that key changes. A disposable effect resumes the view when it enters the composition and
 * pauses and detaches it when it leaves.
 */
package app.aldebex.family.map

import android.annotation.SuppressLint
import android.graphics.Typeface
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.TilesOverlay

/**
 * osmdroid's [MapView] drawing one member's [content] through the [MapHolder] overlays: the
 * zones, the trail and the marker. Tiles load when the network allows; without them the overlays
 * still draw on the map's own grid. A new [camera] key moves the view; a long press reports its
 * point to [onPress], a tap its point to [onTap]; a map that is not [interactive] ignores touches.
 */
@SuppressLint("ClickableViewAccessibility")
@Composable
fun OsmMap(
    content: MapContent,
    camera: CameraTarget?,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    dark: Boolean = false,
    onPress: ((lat: Double, lon: Double) -> Unit)? = null,
    onTap: ((lat: Double, lon: Double) -> Unit)? = null,
    contentDescription: String? = null,
) {
    val context = LocalContext.current
    val holder = remember { MapHolder() }
    // The event receiver is built once inside remember; reading the callbacks through updated
    // state lets it call the newest onPress and onTap without rebuilding the view.
    val press by rememberUpdatedState(onPress)
    val tap by rememberUpdatedState(onTap)
    val labelColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val map = remember {
        // Set before the MapView is built, so its tile requests carry the app's package name as
        // the user agent.
        Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // The event overlay is added before the zones, trail and marker.
            overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                    val at = p ?: return false
                    // With no callback set this returns false, which leaves the tap unconsumed for
                    // the map's own handling.
                    tap?.invoke(at.latitude, at.longitude) ?: return false
                    return true
                }
                override fun longPressHelper(p: GeoPoint?): Boolean {
                    val at = p ?: return false
                    press?.invoke(at.latitude, at.longitude) ?: return false
                    return true
                }
            }))
            overlays.add(holder.zones)
            overlays.add(holder.trail)
            overlays.add(holder.marker)
        }
    }
    // Keyed on a view that is remembered for the composition's lifetime, so resume runs on entry
    // and pause plus detach run once on leaving.
    DisposableEffect(map) {
        map.onResume()
        onDispose { map.onPause(); map.onDetach() }
    }
    // The factory returns the remembered view, so a second MapView is never created. In update, a
    // non-interactive map turns off multi-touch and gets a touch listener that returns true, which
    // swallows every touch; the dark flag inverts the tile colors.
    AndroidView(
        factory = { map },
        modifier = modifier.semantics { contentDescription?.let { this.contentDescription = it } },
        update = { view ->
            val accent = content.accent.toArgb()
            holder.zones.update(content.zones, content.draftZone, accent, labelColor, Typeface.DEFAULT_BOLD)
            holder.trail.setPoints(content.trail.map { GeoPoint(it.lat, it.lon) })
            holder.trail.outlinePaint.color = accent
            holder.trail.outlinePaint.strokeWidth = 4f * view.resources.displayMetrics.density
            holder.marker.fix = content.fix
            holder.marker.color = accent
            holder.marker.initial = content.initial
            view.setMultiTouchControls(interactive)
            view.setOnTouchListener(if (interactive) null else { _, _ -> true })
            view.overlayManager.tilesOverlay.setColorFilter(if (dark) TilesOverlay.INVERT_COLORS else null)
            if (camera != null && camera.key != holder.cameraKey) {
                // The key is stored before moving, so later updates with the same key leave the
                // view alone even if lat and lon differ. For example, key "a" sent twice causes
                // one move.
                holder.cameraKey = camera.key
                view.controller.setZoom(camera.zoom)
                val target = GeoPoint(camera.lat, camera.lon)
                // The first placement jumps; later moves glide.
                if (holder.firstCamera) view.controller.setCenter(target) else view.controller.animateTo(target)
                // After the first placement, every later key change animates to its target.
                holder.firstCamera = false
            }
            view.invalidate()
        },
    )
}
