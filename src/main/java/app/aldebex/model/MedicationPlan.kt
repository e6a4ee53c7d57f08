/*
 * Holds one medication plan as an immutable serializable record; only id, name and schedule must
 * be supplied.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Schedule must also be serializable, or the generated serializer fails to compile.
 */
@Serializable
data class MedicationPlan(
    val id: String,
    val name: String,
    val dose: String? = null,
    val instructions: String? = null,
    val schedule: Schedule,
    val photoMediaId: String? = null,
    val color: String? = null,
    val enabled: Boolean = true,
    val important: Boolean = false,
)
