package app.aldebex.family.map

import app.aldebex.model.LocationFix
import app.aldebex.model.LocationMode
import app.aldebex.model.SafeZone
import app.aldebex.model.SeniorSummary

/** UI state of the family map screen. */
data class MapUiState(
    val seniors: List<SeniorSummary> = emptyList(),
    val selected: SeniorSummary? = null,
    val mode: LocationMode = LocationMode.OFF,
    val request: MapRequestState = MapRequestState.Off,
    val fix: LocationFix? = null,
    val zoneName: String? = null,
    val trail: List<LocationFix> = emptyList(),
    val zones: List<SafeZone> = emptyList(),
    /** A zone being drawn on the map; `null` when none is being edited. */
    val draft: ZoneDraft? = null,
    val savingZone: Boolean = false,
    val refreshing: Boolean = false,
    /** Where the camera should move to. */
    val camera: CameraTarget? = null,
    val now: Long = 0L,
    val loaded: Boolean = false,
    val ready: Boolean = false,
    /** Whether the selected senior is sharing their location live. */
    val live: LiveShare = LiveShare.NOT_LIVE,
)
