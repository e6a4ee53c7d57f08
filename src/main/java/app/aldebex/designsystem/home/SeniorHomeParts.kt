package app.aldebex.designsystem.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Blueprint

/**
 * The top of the home: the status row, clock, greeting and banners, with the blueprint's tiles
 * filling what is left ([measureSeniorHome]). The cards go below, in [MobileStatusCardStack].
 */
@Composable
internal fun ProjectedTiles(blueprint: Blueprint, state: SeniorHomeState, callbacks: SeniorHomeCallbacks) {
    val t = AldebexTheme.tokens
    SubcomposeLayout { constraints ->
        measureSeniorHome(
            gap = t.targetGap,
            minTilesHeight = maxOf(t.minTarget, 96.dp),
            adaptive = true,
            mostCards = 0,
            available = constraints.maxHeight.toDp(),
            blueprint = blueprint,
            state = state,
            callbacks = callbacks,
            cards = emptyList(),
            showModeBadges = false,
            scope = this,
            constraints = constraints,
        )
    }
}

/** The home's cards one under another, then the mode badges when they are asked for. */
@Composable
internal fun MobileStatusCardStack(
    cards: List<HomeCard>,
    showModeBadges: Boolean,
    blueprint: Blueprint,
    callbacks: SeniorHomeCallbacks,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        cards.forEach { HomeCardView(it, callbacks) }
        if (showModeBadges) ModeBadges(blueprint)
    }
}
