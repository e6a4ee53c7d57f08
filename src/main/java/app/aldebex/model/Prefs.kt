package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Elder-facing preferences: how the elder is addressed, text scale, theme,
 * dashboard layout, the tile order, voice rate and captions, the accent colour,
 * which optional modules to show, the SOS countdown length and the quiet-hours
 * window.
 */
@Serializable
data class Prefs(
    /** How the elder wants to be addressed ("Dad", "Gran", "Gramps", …). */
    val addressAs: String = "",
    /** Default form of address. */
    val addressForm: AddressForm = AddressForm.SHOMA,
    val textScale: Float? = null,
    val theme: ThemeMode? = null,
    val layout: Layout? = null,
    /** The order of the home-screen tiles. */
    val tiles: List<TileId>? = null,
    val voiceRate: Float? = null,
    val captions: CaptionMode? = null,
    val accent: String? = null,
    val modules: Set<ModuleId>? = null,
    val sosCountdownS: Int? = null,
    val quietHours: QuietHours? = null,
    /** The voice-first master toggle. */
    val voiceFirst: Boolean? = null,
    /** Whether caregiver replies are read aloud automatically. */
    val autoRead: Boolean? = null,
)
