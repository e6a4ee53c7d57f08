/*
 * Serializable two-value choice stored in VoiceConfig.replies, which defaults to SPOKEN.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class VoiceReplies { SPOKEN, TEXT_FIRST }
