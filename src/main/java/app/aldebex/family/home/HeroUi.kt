/*
 * Bundles the display-ready fields for one senior's summary card, combining nested UI line models
 * with model types.
 */
package app.aldebex.family.home

import app.aldebex.family.core.UiText
import app.aldebex.model.LocationMode
import app.aldebex.model.SosEvent

/**
 * Only seniorClock has a default, so every other field must be passed; battery, health and sos may
 * be null.
 */
data class HeroUi(
    val seniorId: String,
    val name: String,
    val fullName: String,
    val relation: String,
    val presence: PresenceUi,
    val battery: BatteryUi?,
    val statusHidden: Boolean,
    val meds: MedsUi,
    val mood: MoodUi,
    val location: LineUi,
    val locationMode: LocationMode,
    val health: LineUi?,
    val sos: SosEvent?,
    val seniorClock: UiText? = null,
)
