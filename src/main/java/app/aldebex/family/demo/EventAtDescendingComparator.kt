/*
 * Sorts descending on at by swapping the arguments to compareValues.
 */
package app.aldebex.family.demo

import app.aldebex.model.Event

/** Newest first. */
class EventAtDescendingComparator : Comparator<Event> {
    override fun compare(a: Event, b: Event): Int = compareValues(b.at, a.at)
}
