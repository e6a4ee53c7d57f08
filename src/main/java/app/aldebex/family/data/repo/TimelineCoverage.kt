package app.aldebex.family.data.repo

/** Oldest loaded timestamp and whether older history can still be fetched. */
data class TimelineCoverage(
    val since: Long = Long.MIN_VALUE,
    val canLoadMore: Boolean = true,
)
