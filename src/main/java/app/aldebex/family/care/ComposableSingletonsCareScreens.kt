/*
 * Top-level composable slot lambdas for the care screen, so every composition reuses one shared
 * instance rather than allocating a new lambda. Each one only reads a string resource, so its text
 * is resolved at composition time. The section headers and banners take a LazyItemScope receiver
 * so they can be passed as lazy-list item content. The withdraw text takes a RowScope receiver,
 * matching a button's content slot.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.SectionHeader

// Slot lambdas that capture nothing (only resource strings), kept as
// single shared instances.

internal val careTitle: @Composable () -> Unit = @Composable {
    // The heading semantics let screen readers jump to this title when navigating by headings.
    Text(
        stringResource(R.string.care_title),
        modifier = Modifier.semantics { heading() },
    )
}

internal val phoneSectionHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(stringResource(R.string.care_section_phone))
}

internal val mediaSectionHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(stringResource(R.string.care_section_media))
}

internal val safetySectionHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(stringResource(R.string.care_section_safety))
}

internal val floorNoteBanner: @Composable (LazyItemScope.() -> Unit) = @Composable {
    // INFO tone marks this as a neutral notice, unlike the DANGER banner below.
    NoticeBanner(stringResource(R.string.care_floor_note), tone = Tone.INFO)
}

/**
 * The RowScope receiver lets this be passed straight to a Material button's content parameter.
 */
internal val withdrawButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.proposal_withdraw))
}

internal val sosNoteBanner: @Composable (LazyItemScope.() -> Unit) = @Composable {
    // DANGER tone together with the SOS icon sets this notice apart from the informational floor
    // note.
    NoticeBanner(stringResource(R.string.modules_sos_note), tone = Tone.DANGER, icon = AldebexIcons.sos)
}
