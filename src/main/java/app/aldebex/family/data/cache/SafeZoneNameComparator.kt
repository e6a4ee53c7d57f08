/*
 * Orders safe zones ascending by name, using compareValues on each name.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.SafeZone

internal class SafeZoneNameComparator : Comparator<SafeZone> {
    override fun compare(a: SafeZone, b: SafeZone): Int = compareValues(a.name, b.name)
}
