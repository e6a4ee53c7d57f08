/*
 * A serializable read result whose text defaults to empty and summary to null, so decoded input
 * may omit either field.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class AiReadResult(val text: String = "", val summary: String? = null)
