/*
 * Draws the senior home screen as a single composable. When it is not interactive, it calls itself
 * in interactive mode inside a box that replaces all inner semantics with one description and
 * swallows taps. The interactive path is a padded column: a weighted tile-and-card area, then an
 * optional caption bar, then an optional SOS bar. In the tile area, a SubcomposeLayout measures
 * the status cards first and gives the tiles the remaining height, never less than their natural
 * height. When the total is taller than the space, the column scrolls.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.CaptionBar
import app.aldebex.designsystem.components.SosBar
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Blueprint
import app.aldebex.model.CaptionMode
import app.aldebex.model.Layout

// The home screen: either a non-interactive preview wrapper, or the
// interactive layout with its tile area, caption bar and SOS bar.
@Composable
internal fun SeniorHomeContent(
    blueprint: Blueprint,
    state: SeniorHomeState,
    callbacks: SeniorHomeCallbacks,
    modifier: Modifier,
    interactive: Boolean,
    showModeBadges: Boolean,
    scrollState: ScrollState,
) {
    // The tokens supply minTarget and targetGap, which set the tiles' natural height below.
    val t = AldebexTheme.tokens
    val c = t.colors
    if (!interactive) {
        // clearAndSetSemantics replaces every inner node of the replica with this one description.
        Box(
            modifier = modifier
                .fillMaxSize()
                .clearAndSetSemantics {
                    contentDescription =
                        "\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 \u0635\u0641\u062d\u0647\u0654 \u062e\u0627\u0646\u0647"
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // A frozen replica: drawn in positions, but carved out of the
            // a11y tree and input — preview chrome must never leak into
            // the real tree.
            SeniorHomeContent(
                blueprint, state, callbacks,
                modifier = Modifier,
                interactive = true,
                showModeBadges = showModeBadges,
                scrollState = scrollState,
            )
            // This box is declared after the replica, so it is drawn over it, and matchParentSize
            // makes it cover the whole replica.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    // Swallows taps so the replica underneath can't be
                    // operated.
                    .pointerInput(Unit) { detectTapGestures(onTap = {}) },
            )
        }
        // Returning here keeps the interactive layout from being emitted a second time beside the
        // replica.
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // weight(1f) gives this area whatever height the caption and SOS bars leave, and that
        // height is read as maxHeight.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val available = maxHeight
            // Tiles beyond the layout's capacity are dropped.
            val tiles = blueprint.visibleTiles.take(blueprint.layout.capacity)
            val gap = 10.dp
            // Natural height = the tiles rendered at their a11y minimum.
            val rows = (tiles.size + if (blueprint.layout == Layout.FOCUS) 0 else 1) /
                if (blueprint.layout == Layout.FOCUS) 1 else 2
            // FOCUS puts one tile per row; other layouts put two per row, rounded up, so 5 tiles
            // give (5+1)/2 = 3 rows. Rows are at least 96dp tall, so with a targetGap of 8dp that
            // is 3*96 + 2*8 = 304dp. Zero tiles still count as one row.
            val tilesHeight = maxOf(t.minTarget, 96.dp) * rows.coerceAtLeast(1) +
                t.targetGap * (rows - 1).coerceAtLeast(0)
            val cardCount = homeCardCount(state)
            // mostCards never exceeds the number of cards the state can produce.
            val mostCards = minOf(state.maxCards, cardCount)
            // A card limit other than "unlimited" adapts to the height left.
            val adaptive = state.maxCards != Int.MAX_VALUE
            val cards = homeCards(state)
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
            ) {
                // Measures on the parent's current constraints, so the tiles
                // get real bounds inside the scrolling column.
                SubcomposeLayout { constraints ->
                    val widthPx = constraints.maxWidth
                    // Adaptive: only as many cards as fit below the tiles'
                    // natural height, at least one.
                    val visibleCardLimit =
                        if (adaptive) {
                            // For example, with 500dp available, 304dp of tiles and the 10dp gap,
                            // (500-304-10)/56 = 3.3 gives 3 cards, capped by mostCards. If the
                            // tiles alone overfill the area, maxOf keeps one card.
                            minOf(
                                mostCards,
                                maxOf(1, ((available - tilesHeight - gap) / 56.dp).toInt()),
                            )
                        } else {
                            // Unlimited mode shows every card, up to mostCards.
                            mostCards
                        }
                    val cardPlaceables =
                        subcompose("cards") {
                            // Cards are composed and measured before the tiles, because the tiles'
                            // height depends on them; they get the column width and an unbounded
                            // height.
                            MobileStatusCardStack(cards.take(visibleCardLimit), showModeBadges, blueprint, callbacks)
                        }.map { it.measure(Constraints(maxWidth = widthPx)) }
                    val cardsHeight = cardPlaceables.sumOf { it.height }
                    // With no cards there is no gap either, so the tiles can take the full height.
                    val gapPx = if (cardPlaceables.isEmpty()) 0 else gap.roundToPx()
                    val tilesContentHeight =
                        maxOf(tilesHeight.roundToPx(), available.roundToPx() - cardsHeight - gapPx)
                    val tilePlaceables =
                        subcompose("tiles") {
                            ProjectedTiles(blueprint, state, callbacks)
                        }.map { it.measure(Constraints.fixed(widthPx, tilesContentHeight)) }
                    // The tiles are placed at the top, then the gap, then each card stacked under
                    // the previous one in list order.
                    layout(widthPx, tilesContentHeight + gapPx + cardsHeight) {
                        tilePlaceables.forEach { it.placeRelative(0, 0) }
                        var y = tilesContentHeight + gapPx
                        for (p in cardPlaceables) {
                            p.placeRelative(0, y)
                            y += p.height
                        }
                    }
                }
            }
        }
        // Voice captions, unless switched off.
        val caption = state.caption
        // The caption appears only when one exists and captions are not switched off.
        if (caption != null && blueprint.voice.captions != CaptionMode.OFF) {
            CaptionBar(caption)
        }

        // A running countdown keeps the bar on screen even when the SOS button itself is off, so
        // it can still be cancelled.
        if (state.sosButton || state.sosCountdown != null) {
            SosBar(
                onSos = callbacks.onSos,
                countdownSeconds = state.sosCountdown,
                onCancel = callbacks.onSosCancel,
            )
        }
    }
}
