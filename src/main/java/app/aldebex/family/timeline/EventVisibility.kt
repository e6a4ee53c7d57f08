package app.aldebex.family.timeline

import app.aldebex.model.EventCategory
import app.aldebex.model.GrantSet
import app.aldebex.model.LocationMode
import app.aldebex.model.Scope

object EventVisibility {
    /**
     * Whether events of [category] may be shown under [grants]. Location events need live location
     * mode; `FAMILY`/`MESSAGES` are always visible.
     */
    fun visible(category: EventCategory, grants: GrantSet): Boolean =
        when (category) {
            EventCategory.MEDS -> grants.isOn(Scope.MEDS_VIEW)
            // Location is gated by the location mode rather than a scope flag. Any mode other than
            // LIVE hides location events.
            EventCategory.LOCATION -> grants.locationMode() == LocationMode.LIVE
            EventCategory.SOS -> grants.isOn(Scope.ALERTS_SOS)
            EventCategory.MOOD -> grants.isOn(Scope.MOOD_VIEW)
            EventCategory.DEVICE -> grants.isOn(Scope.STATUS_VIEW)
            // There is no else branch, so a new EventCategory fails to compile until it is
            // classified here.
            EventCategory.FAMILY, EventCategory.MESSAGES -> true
        }
}
