/*
 * Orders location fixes ascending by their at value, via compareValues.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.LocationFix

internal class LocationFixTimeComparator : Comparator<LocationFix> {
    override fun compare(a: LocationFix, b: LocationFix): Int = compareValues(a.at, b.at)
}
