/*
 * Maps each timeline filter choice to a set of event categories. The same set is used to match
 * events locally and to build the categories sent to the server, and apply sorts the matched
 * events newest first.
 */
package app.aldebex.family.timeline

import androidx.annotation.StringRes
import app.aldebex.family.R
import app.aldebex.model.Event
import app.aldebex.model.EventCategory

enum class TimelineFilter(val categories: Set<EventCategory>, @StringRes val label: Int) {
    /**
     * ALL holds every category, so matches accepts any event, while serverCategories sends an
     * empty set instead.
     */
    ALL(EventCategory.entries.toSet(), R.string.filter_all),
    MEDS(setOf(EventCategory.MEDS), R.string.filter_meds),
    LOCATION(setOf(EventCategory.LOCATION), R.string.filter_location),
    SOS(setOf(EventCategory.SOS), R.string.filter_sos),
    MOOD(setOf(EventCategory.MOOD), R.string.filter_mood),
    DEVICE(setOf(EventCategory.DEVICE), R.string.filter_device),
    /**
     * FAMILY covers two categories, so this one filter shows both family and message events.
     */
    FAMILY(setOf(EventCategory.FAMILY, EventCategory.MESSAGES), R.string.filter_family),
    ;

    fun matches(event: Event): Boolean = event.category in categories

    /** Categories sent to the server; empty for [ALL], meaning no filter. */
    val serverCategories: Set<EventCategory> get() = if (this == ALL) emptySet() else categories

    companion object {
        /** Keeps the events matching [filter], newest first. */
        fun apply(
            events: List<Event>,
            filter: TimelineFilter,
        ): List<Event> = events.filter(filter::matches).sortedByDescending { it.at }
    }
}
