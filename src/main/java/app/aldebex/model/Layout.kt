/*
 * Serializable layout choices, each pairing a tile capacity with its default tile list.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class Layout(val capacity: Int) {
    FOCUS(2),
    CLASSIC(4),
    GRID(6);

    /**
     * Built again on every access; each list's length equals capacity, so GRID gives six tiles.
     */
    val defaultTiles: List<TileId> get() = when (this) {
        FOCUS -> listOf(TileId.CALL, TileId.MEDS)
        CLASSIC -> listOf(TileId.CALL, TileId.MESSAGE, TileId.MEDS, TileId.READ)
        GRID -> listOf(TileId.CALL, TileId.MESSAGE, TileId.MEDS, TileId.TODAY, TileId.READ, TileId.MORE)
    }
}
