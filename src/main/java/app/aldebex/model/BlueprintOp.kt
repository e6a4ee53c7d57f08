/*
 * Defines the closed set of setting changes as a sealed interface, so each subtype is one case
 * whose serial name identifies it when encoded or decoded. Each case wraps only the new value(s)
 * for one setting, and a caller that handles a decoded op can match exhaustively on these
 * subtypes.
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Setting changes the companion may propose, serialized polymorphically by serial name.
// Field names are the serialized wire names.
@Serializable
sealed interface BlueprintOp {

    @Serializable @SerialName("tiles.set")
    data class SetTiles(val tiles: List<TileId>) : BlueprintOp

    @Serializable @SerialName("layout.set")
    data class SetLayout(val layout: Layout, val tiles: List<TileId>? = null) : BlueprintOp

    @Serializable @SerialName("sos.countdown")
    data class SetSosCountdown(val seconds: Int) : BlueprintOp

    @Serializable @SerialName("type.scale")
    data class SetTypeScale(val scale: Float) : BlueprintOp

    @Serializable @SerialName("theme.set")
    data class SetTheme(val theme: ThemeMode) : BlueprintOp

    @Serializable @SerialName("accent.set")
    data class SetAccent(val accent: String) : BlueprintOp

    @Serializable @SerialName("voice.volume_boost")
    data class SetVolumeBoost(val enabled: Boolean) : BlueprintOp

    @Serializable @SerialName("voice.first")
    data class SetVoiceFirst(val enabled: Boolean) : BlueprintOp

    @Serializable @SerialName("photo_first.set")
    data class SetPhotoFirst(val enabled: Boolean) : BlueprintOp

    @Serializable @SerialName("confirm.set")
    data class SetConfirm(val level: ConfirmLevel) : BlueprintOp

    @Serializable @SerialName("reminders.repeat")
    data class SetReminderRepeat(val repeat: Int) : BlueprintOp

    @Serializable @SerialName("address.set")
    data class SetAddress(val addressAs: String, val addressForm: AddressForm? = null) : BlueprintOp

    @Serializable @SerialName("voice.auto_read")
    data class SetAutoRead(val enabled: Boolean) : BlueprintOp

    @Serializable @SerialName("voice.replies")
    data class SetVoiceReplies(val replies: VoiceReplies) : BlueprintOp

    @Serializable @SerialName("voice.captions")
    data class SetCaptions(val captions: CaptionMode) : BlueprintOp

    @Serializable @SerialName("voice.rate")
    data class SetVoiceRate(val rate: Float) : BlueprintOp

    @Serializable @SerialName("voice.spoken_labels")
    data class SetSpokenLabels(val enabled: Boolean) : BlueprintOp

    @Serializable @SerialName("target.min")
    data class SetMinTarget(val dp: Int) : BlueprintOp

    @Serializable @SerialName("feedback.flash")
    data class SetFlashAlerts(val enabled: Boolean) : BlueprintOp

    @Serializable @SerialName("touch.set")
    data class SetTouch(val touch: TouchConfig) : BlueprintOp

    /**
     * As a data object with no properties, this case serializes to its serial name alone, and
     * every decode of it yields the same single instance.
     */
    @Serializable @SerialName("unknown")
    data object Unknown : BlueprintOp
}
