package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Snapshot of medication adherence for [date]: counts of doses by state, plus the time
 * of the next dose still due.
 */
@Serializable data class MedsToday(
    val date: String,
    val total: Int,
    val taken: Int,
    val later: Int,
    val unsure: Int,
    val unlogged: Int,
    val upcoming: Int,
    /** Time of the next dose still due, or null when there is none. Optional in the
     *  payload: when absent it deserializes to null. */
    val nextDueAt: Long? = null,
)
