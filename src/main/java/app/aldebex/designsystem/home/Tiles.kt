package app.aldebex.designsystem.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.aldebex.designsystem.components.BigTile
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.blueprint.Labels
import app.aldebex.model.Blueprint
import app.aldebex.model.Layout

/**
 * Shortens [text] until [fits] accepts it. It first tries the most leading whole words, then a
 * prefix of the first word, each followed by an ellipsis "\u2026". If neither fits, a lone
 * ellipsis is returned.
 */
fun fitWords(text: String, fits: (String) -> Boolean): String {
    if (fits(text)) return text
    val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val first = words.firstOrNull().orEmpty()

    // The limit is one less than the word count because the whole text already failed; with no
    // words the limit is -1 and the result is 0.
    val byWords = fitWordsLongest(fits, words.size - 1) { fitWordsWhole(words, it) }
    if (byWords > 0) return fitWordsWhole(words, byWords) + "\u2026"

    val byChars = fitWordsLongest(fits, first.length - 1) { fitWordsInside(first, it) }
    if (byChars > 0) return fitWordsInside(first, byChars) + "\u2026"

    return "\u2026"  // not even one character fits
}

// Characters trimmed from the end of a label shortened to whole words.
private val HANGING = charArrayOf(
    ' ', '־', '‌', '‍', '‎', '‏',
)

internal fun fitWordsWhole(words: List<String>, count: Int) =
    words.take(count).joinToString(" ").trimEnd(*HANGING).trimEnd()

internal fun fitWordsInside(first: String, length: Int) =
    first.take(length).trimEnd('\u200C', '\u200D')

// Binary search for the largest count up to [max] whose [head], followed by an ellipsis, is
// non-empty and accepted by [fits]; 0 if none is found.
internal fun fitWordsLongest(fits: (String) -> Boolean, max: Int, head: (Int) -> String): Int {
    var lo = 0
    var hi = max
    while (lo < hi) {
        // Rounding the midpoint up keeps the search moving when hi is lo + 1; rounding down would
        // set lo = mid again and loop forever. The search assumes that if a head fails, every
        // longer head fails too.
        val mid = (lo + hi + 1) / 2
        val candidate = head(mid)
        // A head can trim down to nothing, and a lone ellipsis must not count as a fit.
        if (candidate.isNotEmpty() && fits(candidate + "\u2026")) lo = mid else hi = mid - 1
    }
    return lo
}

@Composable
internal fun Tiles(blueprint: Blueprint, state: SeniorHomeState, callbacks: SeniorHomeCallbacks) {
    // Only as many tiles as the layout can hold are shown.
    val tiles = blueprint.visibleTiles.take(blueprint.layout.capacity)
    val columns = if (blueprint.layout == Layout.FOCUS) 1 else 2
    val rows = tiles.chunked(columns)
    val gap = AldebexTheme.tokens.targetGap
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { kind ->
                    BigTile(
                        label = Labels.tile(kind),
                        icon = AldebexIcons.tile(kind),
                        onClick = { callbacks.onTile(kind) },
                        modifier = Modifier.weight(1f).fillMaxSize(),
                        kind = kind,
                        // In FOCUS every tile gets the prominent treatment.
                        prominent = blueprint.layout == Layout.FOCUS,
                        badge = state.tileBadges[kind],
                    )
                }
                // A short final row must not stretch its tile to full width.
                if (row.size < columns) {
                    // With 2 columns and 1 tile left, the spacer takes weight 1, so the tile keeps
                    // half the row.
                    Spacer(Modifier.weight(1f * (columns - row.size)))
                }
            }
        }
    }
}
