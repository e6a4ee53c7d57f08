package app.aldebex.family.map

import androidx.compose.ui.graphics.Color

import app.aldebex.model.LocationFix
import app.aldebex.model.SafeZone

/**
 * Everything the map draws for one member. [trail] is the member's recent fixes; [zones]
 * the member's SafeZones; [draftZone] a zone being drafted on the map.
 */
data class MapContent(
    val fix: LocationFix? = null,
    val initial: String = "",
    val accent: Color = Color(0xFF0A6B6B),
    val trail: List<LocationFix> = emptyList(),
    val zones: List<SafeZone> = emptyList(),
    val draftZone: DraftZone? = null,
    val pulse: Boolean = false,
)
