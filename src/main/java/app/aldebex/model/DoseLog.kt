package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * One logged dose occurrence of a plan.
 */
@Serializable
data class DoseLog(
    val id: String,
    val planId: String,
    val planName: String,
    val dueAt: Long,
    val state: DoseState,
    val loggedAt: Long,
    val source: DoseSource = DoseSource.SENIOR,
)
