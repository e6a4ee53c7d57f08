/*
 * Holds one demo senior's mutable state, from device status and settings to location history and
 * message, event and media lists, which the backend's extension functions read and change.
 */
package app.aldebex.family.demo

import app.aldebex.engine.wave.PersonaWave
import app.aldebex.model.Command
import app.aldebex.model.Event
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Link
import app.aldebex.model.LocationFix
import app.aldebex.model.MediaMeta
import app.aldebex.model.MoodCheckIn
import app.aldebex.model.Proposal
import app.aldebex.model.SafeZone
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SetupHealth
import app.aldebex.model.SosEvent

/**
 * The lists are changed in place rather than replaced, so anyone holding one sees later changes.
 */
class DemoSenior(
    val id: String,
    val displayName: String,
    val addressAs: String,
    var link: Link,
    var config: SeniorConfig,
    var battery: Int,
    var charging: Boolean,
    var online: Boolean,
    var lastSeenAt: Long,
    var setupHealth: SetupHealth,
    var meds: MedsCount,
    var mood: MoodCheckIn?,
    var home: Pair<Double, Double>,
    var lastFix: LocationFix?,
    val trail: MutableList<LocationFix>,
    val zones: MutableList<SafeZone>,
    val events: MutableList<Event>,
    val commands: MutableList<Command>,
    val proposals: MutableList<Proposal>,
    val messages: MutableList<FamilyMessage>,
    val sos: MutableList<SosEvent>,
    val media: MutableList<MediaMeta>,
) {
    /** Derived from [addressAs]. */
    val waveSeed: Long = PersonaWave.seedFor(addressAs)
    /**
     * Initialized after waveSeed, on which it depends, so these two declarations must stay in this
     * order.
     */
    val accent: String = PersonaWave.accentFor(waveSeed)
}
