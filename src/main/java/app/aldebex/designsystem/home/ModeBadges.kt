/*
 * Collects one short label for each blueprint setting that is in a non-default state and shows
 * them as wrapping pills, drawing nothing at all when no setting qualifies.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.StatusPill
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.engine.blueprint.Labels
import app.aldebex.model.Blueprint
import app.aldebex.model.CaptionMode
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.TouchMode

// Tiny "active mode" badges so the preview shows the senior's settings at a glance.
@Composable
internal fun ModeBadges(blueprint: Blueprint) {
    // The order of these checks sets the order of the pills. Each check adds at most one label, so
    // there are between zero and four pills.
    val modes = buildList {
        if (blueprint.voice.captions == CaptionMode.ALWAYS) add("زیرنویس")
        if (blueprint.touch.mode == TouchMode.HOLD) add("نگه‌دار")
        // Any confirm level except STANDARD gets a pill. Its text comes from Labels.confirm rather
        // than a fixed string, so it names the actual level.
        if (blueprint.confirm != ConfirmLevel.STANDARD) add(Labels.confirm(blueprint.confirm))
        if (blueprint.feedback.flashAlerts) add("فلش و لرزش")
    }
    // Returning early means the caller gets no empty FlowRow taking up layout space when all
    // settings are at their defaults.
    if (modes.isEmpty()) return
    // Pills wrap onto new lines when the row runs out of width, with 6 dp between pills in both
    // directions.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        modes.forEach { StatusPill(it) }
    }
}
