package app.aldebex.family.map

/** A zone being drafted on the map: centre, radius in metres and [name]. */
data class DraftZone(val lat: Double, val lon: Double, val radiusM: Int, val name: String)
