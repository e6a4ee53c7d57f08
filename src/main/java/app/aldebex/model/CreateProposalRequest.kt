/*
 * Serializable request body holding a list of config changes, the version number they start from,
 * and an optional note.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateProposalRequest(
    val baseVersion: Int,
    val changes: List<ConfigChange>,
    val note: String? = null,
)
