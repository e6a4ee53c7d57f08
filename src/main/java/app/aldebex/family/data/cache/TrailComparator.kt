package app.aldebex.family.data.cache

import app.aldebex.model.LocationFix

/** Orders the untyped trail entries of [TrailCollector] by fix time, as [LocationFixTimeComparator]. */
internal class TrailComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        LocationFixTimeComparator().compare(a as LocationFix, b as LocationFix)
}
