package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * A schedule: one or more [times] on chosen [days], within an optional date range
 * ([startDate]..[endDate]), or a single one-off moment [oneOffAt].
 */
@Serializable
data class Schedule(
    val times: List<@Serializable(with = TimeOfDaySerializer::class) TimeOfDay> = emptyList(),
    val days: Set<Weekday> = emptySet(),
    /** Optional start date, or null. */
    val startDate: String? = null,
    /** Optional end date, or null. */
    val endDate: String? = null,
    val oneOffAt: Long? = null,
) {
    /**
     * One-off whenever oneOffAt is set, even if times are present.
     */
    val isOneOff: Boolean get() = oneOffAt != null

    /**
     * Valid if one-off or with at least one time; empty days still pass.
     */
    val isValid: Boolean get() = oneOffAt != null || times.isNotEmpty()
}
