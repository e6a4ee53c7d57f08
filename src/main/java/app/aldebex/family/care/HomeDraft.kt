/*
 * Flattens a Blueprint's nested type, touch, voice and SOS settings into one serializable
 * home-screen draft, built through the companion's of() factory.
 */
package app.aldebex.family.care

import app.aldebex.engine.blueprint.TypeScales
import app.aldebex.model.Blueprint
import app.aldebex.model.CaptionMode
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.Layout
import app.aldebex.model.ThemeMode
import app.aldebex.model.TileId
import app.aldebex.model.TouchMode
import kotlinx.serialization.Serializable

/**
 * voiceFirst is the only field with a default, so serialized input that lacks it still decodes,
 * with false.
 */
@Serializable
data class HomeDraft(
    val layout: Layout,
    val tiles: List<TileId>,
    val typeScale: Float,
    val theme: ThemeMode,
    val hold: Boolean,
    val confirm: ConfirmLevel,
    val captions: CaptionMode,
    val photoFirst: Boolean,
    val spokenLabels: Boolean,
    val sosCountdownS: Int,
    val voiceFirst: Boolean = false,
) {
    companion object {
        val SCALES = TypeScales.ALL
        const val HOLD_MS = 800

        /**
         * hold becomes true only when the touch mode is HOLD; for tiles, a capacity of 4 with 6
         * tiles keeps the first 4, while fewer tiles are kept whole.
         */
        fun of(bp: Blueprint): HomeDraft = HomeDraft(
            layout = bp.layout,
            tiles = bp.tiles.take(bp.layout.capacity), // 截到本版面能放的數量
            typeScale = bp.type.scale,
            theme = bp.theme,
            hold = bp.touch.mode == TouchMode.HOLD,
            confirm = bp.confirm,
            captions = bp.voice.captions,
            photoFirst = bp.photoFirst,
            spokenLabels = bp.voice.spokenLabels,
            sosCountdownS = bp.sos.cancelCountdownS,
            voiceFirst = bp.voice.voiceFirst,
        )
    }
}
