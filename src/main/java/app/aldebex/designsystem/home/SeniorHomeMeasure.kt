/*
 * Lays out the senior home screen in one measure pass: the tiles are subcomposed first to learn
 * their minimum height, then header rows are built for a header shape, and the tiles take the
 * height left over. When adaptive, further shapes from headerShapes are tried until the tiles keep
 * that minimum, reusing rows already measured.
 */
package app.aldebex.designsystem.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import app.aldebex.designsystem.components.MicButton
import app.aldebex.model.Blueprint
import app.aldebex.model.ModuleId

// Measures the home content: the header rows on top, then the tiles filling the remaining height.
internal fun SubcomposeMeasureScope.measureSeniorHome(
    gap: Dp,
    minTilesHeight: Dp,
    adaptive: Boolean,
    mostCards: Int,
    available: Dp,
    blueprint: Blueprint,
    state: SeniorHomeState,
    callbacks: SeniorHomeCallbacks,
    cards: List<HomeCard>,
    showModeBadges: Boolean,
    scope: SubcomposeMeasureScope,
    constraints: Constraints,
): MeasureResult {
    val columnWidth = constraints.maxWidth
    val gapPx = scope.run { gap.roundToPx() }
    val tiles = scope.subcompose("tiles") { Tiles(blueprint, state, callbacks) }
    // The tile floor is the larger of minTilesHeight and the tallest tile's min intrinsic height
    // at the full column width.
    val tilesMinPx = maxOf(
        scope.run { minTilesHeight.roundToPx() },
        tiles.maxOfOrNull { it.minIntrinsicHeight(columnWidth) } ?: 0,
    )

    // Rows are cached by id, so each slot is subcomposed and measured only once in this pass,
    // even when several header shapes are tried.
    val measured = HashMap<String, List<Placeable>>()

    // Only a max width is set, so each row takes its natural height; the id is also the cache key,
    // so row variants need distinct ids.
    fun row(id: String, content: @Composable () -> Unit) =
        measured.getOrPut(id) {
            scope.subcompose(id, content).map { it.measure(Constraints(maxWidth = columnWidth)) }
        }

    fun rows(shape: HeaderShape): List<List<Placeable>> {
        val out = mutableListOf<List<Placeable>>()
        // The number of cards this shape leaves out, floored at zero; e.g. 5 cards and shape.cards
        // = 3 give 2. With a greeting, the status row gets 0 and the greeting shows the count.
        val hidden = (cards.size - shape.cards).coerceAtLeast(0)
        out += row("status:" + if (shape.greeting) 0 else hidden) { StatusRow(state, callbacks, if (shape.greeting) 0 else hidden) }
        out += row("clock:" + shape.compactClock) { HeaderClock(state, shape.compactClock) }
        if (shape.greeting) out += row("greeting:$hidden") { HeaderGreeting(blueprint, hidden, callbacks) }
        state.sosAckText?.let { out += row("ack") { SosAckBanner(it) } }
        if (state.locationSharingWith.isNotEmpty()) out += row("location") { LocationBanner(state.locationSharingWith, callbacks) }
        cards.take(shape.cards).forEachIndexed { index, card -> out += row("card:$index") { HomeCardView(card, callbacks) } }
        if (state.micButton && blueprint.isModuleEnabled(ModuleId.ASSISTANT)) {
            out += row("mic") { MicButton(state = state.micState, onClick = callbacks.onMic, spokenLevel = state.micLevel) }
        }
        if (showModeBadges) out += row("badges") { ModeBadges(blueprint) }
        return out
    }

    val shapes = if (adaptive) headerShapes(mostCards) else listOf(HeaderShape(cards = mostCards))

    // Moves on to the next header shape only while the tiles would not keep their minimum height.
    var header: List<List<Placeable>> = rows(shapes.first())
    for (shape in shapes.drop(1)) {
        // For example, available 800px, a 500px header and a 16px gap leave 284px; with a 300px
        // floor the next shape is tried, and the last shape is kept if none fits.
        val tilesLeft = scope.run { available.roundToPx() } - heightOf(gapPx, header) - gapPx
        if (tilesLeft >= tilesMinPx) break
        header = rows(shape)
    }

    val headerH = heightOf(gapPx, header)
    // Clamped to the floor, so a tall header can make the total exceed available.
    val tilesH = maxOf(scope.run { available.roundToPx() } - headerH - gapPx, tilesMinPx)
    val tilePlaceables = tiles.map { it.measure(Constraints.fixed(columnWidth, tilesH)) }

    return scope.layout(width = columnWidth, height = headerH + gapPx + tilesH) {
        placeRows(gapPx, header, tilePlaceables)
    }
}
