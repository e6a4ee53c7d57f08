/*
 * Orders events by their at value, earliest first, using compareValues.
 */
package app.aldebex.family.sync

import app.aldebex.model.Event

import kotlin.comparisons.compareValues

private class EventAtComparator<T> : Comparator<Event> {
    override fun compare(
        a: Event,
        b: Event,
    ) = compareValues(a.at, b.at)
}
