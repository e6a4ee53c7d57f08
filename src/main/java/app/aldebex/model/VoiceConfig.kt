/*
 * Holds voice and caption settings as one immutable serializable value, and every field has a
 * default so partial input still decodes.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class VoiceConfig(
    val replies: VoiceReplies = VoiceReplies.SPOKEN,
    val rate: Float = 0.9f,
    val volumeBoost: Boolean = false,
    val captions: CaptionMode = CaptionMode.AUTO,
    val spokenLabels: Boolean = false,
    val voiceFirst: Boolean = false,
    val autoRead: Boolean = false,
)
