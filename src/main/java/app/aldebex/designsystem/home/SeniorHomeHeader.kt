package app.aldebex.designsystem.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.theme.AldebexTheme

/** Height of the header rows plus the gaps between them. */
internal fun heightOf(
    gapPx: Int,
    header: List<List<Placeable>>,
): Int {
    // A row's height counts as the sum of its placeables' heights, matching how placeRows advances
    // y.
    val rowsHeight = header.sumOf { row -> row.sumOf { it.height } }
    // Gaps fall only between rows: three rows with a gap of 8 add 16. An empty header yields 0
    // rather than minus one gap.
    return rowsHeight + (header.size - 1).coerceAtLeast(0) * gapPx
}

/** Places the header rows top to bottom, then the tiles below them, left aligned. */
internal fun Placeable.PlacementScope.placeRows(
    gapPx: Int,
    header: List<List<Placeable>>,
    tiles: List<Placeable>,
) {
    var y = 0
    for (row in header) {
        row.forEach { placeable -> placeable.placeRelative(x = 0, y = y) }
        // Each row advances y by the same sum used in heightOf, plus a gap. Rows of 40 and 30 with
        // a gap of 8 put the tiles at y = 86, while heightOf gives 78. With no header, the tiles
        // sit at 0.
        y += row.sumOf { it.height } + gapPx
    }
    tiles.forEach { tile ->
        tile.placeRelative(x = 0, y = y)
    }
}

// ── Header layout candidates ───────────────────────────────────────────────────
/**
 * The ordered candidate list, from the widest header layout down to the last resort.
 */
internal fun headerShapes(mostCards: Int): List<HeaderShape> =
    buildList {
        // Full clock, then compact clock, from the widest header (`mostCards`) down to 1.
        for (n in mostCards downTo 1) add(HeaderShape(cards = n))
        // For mostCards = 3 the list holds 3 full-clock, 3 compact, 1 greeting-off and 3 no-card
        // shapes, 10 in all. When mostCards < 1, only the three no-card shapes remain.
        for (n in mostCards downTo 1) add(HeaderShape(cards = n, compactClock = true))
        // One card, compact clock, without the greeting.
        if (mostCards >= 1) add(HeaderShape(cards = 1, compactClock = true, greeting = false))
        // No header cards, in the same three forms.
        add(HeaderShape(cards = 0))
        add(HeaderShape(cards = 0, compactClock = true))
        add(HeaderShape(cards = 0, compactClock = true, greeting = false))
    }

// ── Header clock (clock + date) ───────────────────────────────────────────────

@Composable
internal fun HeaderClock(
    state: SeniorHomeState,
    compact: Boolean,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val clockLabel =
        Modifier.semantics(mergeDescendants = false) {
            contentDescription = "ساعت ${state.clock}"
        }
    // Compact mode puts the clock and date side by side in headline style. Otherwise they stack,
    // with the clock in display style.
    if (compact) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The clock stays on a single line.
            Text(
                text = state.clock,
                style = t.type.headline,
                color = c.text,
                maxLines = 1,
                modifier = clockLabel,
            )
            Text(
                text = state.date,
                style = t.type.caption,
                color = c.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    } else {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = state.clock,
                style = t.type.display,
                color = c.text,
                maxLines = 1,
                modifier = clockLabel,
            )
            Text(
                text = state.date,
                style = t.type.caption,
                color = c.textSecondary,
                maxLines = 1,
            )
        }
    }
}
