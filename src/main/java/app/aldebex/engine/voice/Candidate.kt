/*
 * Serializable value pairing an id with a label; as a data class, equality compares both fields.
 */
package app.aldebex.engine.voice

import kotlinx.serialization.Serializable

@Serializable
data class Candidate(val id: String, val label: String)
