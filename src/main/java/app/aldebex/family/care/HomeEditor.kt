package app.aldebex.family.care

import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.engine.blueprint.BlueprintPatch
import app.aldebex.engine.blueprint.PatchResult
import app.aldebex.engine.blueprint.PatchViolation
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.BlueprintOp
import app.aldebex.model.Layout
import app.aldebex.model.TileId
import app.aldebex.model.TouchConfig
import app.aldebex.model.TouchMode

/** Pure home-screen edit logic: tile availability, layout fitting and the ops
 * a draft produces against a blueprint. */
object HomeEditor {

    /** Tiles that need no module, or whose module the blueprint has. */
    fun availableTiles(bp: Blueprint): List<TileId> = TileId.entries.filter { id ->
        val mod = id.module; mod == null || mod in bp.modules
    }

    /** Re-fit the kept tiles into a new layout. */
    fun withLayout(draft: HomeDraft, layout: Layout, bp: Blueprint): HomeDraft =
        draft.copy(layout = layout, tiles = BlueprintEngine.fitTiles(layout, draft.tiles, bp.modules))

    /** Toggle a tile: remove if present (but never the last one), else add while
     * there's room, else swap the last kept tile out for it. */
    fun toggleTile(draft: HomeDraft, tile: TileId): HomeDraft = when {
        // Removal is refused once only one tile is left, so a draft never ends up with zero tiles.
        tile in draft.tiles && draft.tiles.size > 1 -> draft.copy(tiles = draft.tiles - tile)
        // Toggling the sole remaining tile returns the draft unchanged.
        tile in draft.tiles -> draft
        // When full, the last kept tile is swapped out, so the tile count never grows past
        // capacity.
        draft.tiles.size < draft.layout.capacity -> draft.copy(tiles = draft.tiles + tile)
        else -> draft.copy(tiles = draft.tiles.dropLast(1) + tile)
    }

    /** Emit only the ops that differ from the current blueprint's settings. */
    fun ops(base: Blueprint, d: HomeDraft): List<BlueprintOp> {
        val out = mutableListOf<BlueprintOp>()
        // A layout change carries the tiles in the same op, so no separate SetTiles is emitted.
        // Otherwise only the first capacity-many base tiles are compared.
        if (d.layout != base.layout) {
            out += BlueprintOp.SetLayout(d.layout, d.tiles)
        } else if (d.tiles != base.tiles.take(base.layout.capacity)) {
            out += BlueprintOp.SetTiles(d.tiles)
        }
        if (d.typeScale != base.type.scale) out += BlueprintOp.SetTypeScale(d.typeScale)
        if (d.theme != base.theme) out += BlueprintOp.SetTheme(d.theme)
        // SetTouch is emitted only when hold-vs-tap flips. Either way the base debounce is carried
        // over.
        val wasHold = base.touch.mode == TouchMode.HOLD
        if (d.hold != wasHold) {
            out += BlueprintOp.SetTouch(if (d.hold) TouchConfig(TouchMode.HOLD, 800, base.touch.debounceMs)
                else TouchConfig(TouchMode.TAP, 0, base.touch.debounceMs))
        }
        if (d.confirm != base.confirm) out += BlueprintOp.SetConfirm(d.confirm)
        if (d.captions != base.voice.captions) out += BlueprintOp.SetCaptions(d.captions)
        if (d.photoFirst != base.photoFirst) out += BlueprintOp.SetPhotoFirst(d.photoFirst)
        if (d.spokenLabels != base.voice.spokenLabels) out += BlueprintOp.SetSpokenLabels(d.spokenLabels)
        if (d.sosCountdownS != base.sos.cancelCountdownS) out += BlueprintOp.SetSosCountdown(d.sosCountdownS)
        if (d.voiceFirst != base.voice.voiceFirst) out += BlueprintOp.SetVoiceFirst(d.voiceFirst)
        return out
    }

    /** Preview the proposed ops; if the engine rejects them, keep the base and
     * return the violations. */
    fun preview(base: Blueprint, ops: List<BlueprintOp>, memberName: String?):
        Pair<Blueprint, List<PatchViolation>> {
        // With no ops there is nothing to patch, so the base comes back untouched.
        if (ops.isEmpty()) return base to emptyList()
        return when (val r = BlueprintPatch(ops).apply(
            base, BlueprintAuthor(BlueprintAuthorKind.FAMILY, name = memberName), System.currentTimeMillis())) {
            is PatchResult.Applied -> r.blueprint to emptyList()
            is PatchResult.Rejected -> base to r.violations
        }
    }
}
