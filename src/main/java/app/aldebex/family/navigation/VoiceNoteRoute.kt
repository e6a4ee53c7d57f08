package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** Voice notes for one senior. */
@Serializable
data class VoiceNoteRoute(val seniorId: String)
