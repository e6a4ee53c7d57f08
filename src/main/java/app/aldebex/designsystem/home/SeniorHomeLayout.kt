package app.aldebex.designsystem.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.model.Blueprint

// How many cards the home renders at most.
const val MAX_HOME_CARDS = 2

/** Id of the notice shown for content the home had to drop. */
const val OVERFLOW_NOTICE_ID = "home.overflow"

/**
 * Chrome width of the banner that its text cannot use: two 14dp edges, a 26dp glyph and a 10dp gap.
 */
internal val BANNER_CHROME = 14.dp * 2 + 26.dp + 10.dp

/**
 * Public entry for the senior home: enforces the safety floor on the blueprint, then hands it with
 * the state, callbacks and scroll state to [SeniorHomeContent].
 */
@Composable
fun SeniorHomeLayout(
    blueprint: Blueprint,
    state: SeniorHomeState,
    callbacks: SeniorHomeCallbacks,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    showModeBadges: Boolean = false,
    scrollState: ScrollState = rememberScrollState(0),
) {
    // Keyed on the blueprint, so the safety floor reruns only when an unequal blueprint arrives,
    // not on recompositions driven by state or scrolling.
    val safe = remember(blueprint) { BlueprintEngine.enforceSafetyFloor(blueprint) }
    // The content receives the enforced blueprint, never the raw parameter, so nothing past this
    // point can render below the safety floor.
    SeniorHomeContent(safe, state, callbacks, modifier, interactive, showModeBadges, scrollState)
}

internal val NOTICE_CHOICE_PAD = 4.dp

/** Punctuation that may hang past a line's edge. */
private val HANGING = charArrayOf(
    '\u060c', ',', '.', '\u061b', ';', ':', '\u061f', '!', '-', '\u2013', '\u2014', '\u00ab',
    '(', '\"', '\u2026',
)
