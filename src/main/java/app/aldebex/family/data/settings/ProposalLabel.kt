/*
 * Serializable value pairing a seniorId with the text lines of its label.
 */
package app.aldebex.family.data.settings

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes both fields under their property names.
 */
@Serializable
data class ProposalLabel(
    val seniorId: String,
    val lines: List<String>,
)
