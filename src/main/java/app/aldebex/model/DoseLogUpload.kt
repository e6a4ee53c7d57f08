/*
 * Serializable wrapper that carries a batch of dose logs as one object.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class DoseLogUpload(val logs: List<DoseLog>)
