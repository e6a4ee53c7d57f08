package app.aldebex.family.sync

import app.aldebex.family.notifications.NotifChannel
import app.aldebex.model.Event
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosEvent

/** Notification output. */
interface Notifier {
    /**
     * The caller picks the channel for each event. sos takes no channel, so its routing is left to
     * the implementation.
     */
    fun event(senior: SeniorSummary, event: Event, channel: NotifChannel)
    fun sos(senior: SeniorSummary?, sos: SosEvent)
    fun clearSos(sosId: String)

    /** Someone removed the link. */
    fun linkRemoved(seniorName: String)

    /** Open the SOS screen for the given senior and SOS. */
    fun openSosScreen(seniorId: String, sosId: String)
}
