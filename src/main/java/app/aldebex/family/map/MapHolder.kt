package app.aldebex.family.map

import org.osmdroid.views.overlay.Polyline

/** Holds the overlays and camera state of one map view. */
internal class MapHolder {
    val zones = ZonesOverlay()
    val trail = Polyline()
    val marker = HaloMarkerOverlay()
    /**
     * Starts at Int.MIN_VALUE, a value unlikely to match a CameraTarget key.
     */
    var cameraKey: Int = Int.MIN_VALUE
    var firstCamera: Boolean = true
}
