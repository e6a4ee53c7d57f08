package app.aldebex.family.map

/**
 * A camera move for the map. [key] makes otherwise identical targets distinct so the
 * move still re-fires.
 */
data class CameraTarget(val lat: Double, val lon: Double, val zoom: Double, val key: Int)
