/*
 * Home-screen header and banner composables styled from AldebexTheme tokens. HeaderGreeting lays
 * out a one-line greeting with a trailing element: a chip when cards are hidden, otherwise a
 * PersonaWave. SosAckBanner and LocationBanner both hand their text, icon and colour pair to
 * Banner. LocationBanner first measures its full text against the available width to decide
 * whether to show the names or a count.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.PersonaWave
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Blueprint

@Composable
internal fun HeaderGreeting(blueprint: Blueprint, hidden: Int, callbacks: SeniorHomeCallbacks) {
    val tokens = AldebexTheme.tokens
    val colors = tokens.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // trim strips whitespace at both ends, so a blank addressAs leaves no trailing space.
        // weight(1f) gives the text only the width left after the trailing element, so long names
        // are ellipsized.
        Text(
            text = "سلام ${blueprint.addressAs}".trim(),
            style = tokens.type.title,
            color = colors.text,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A positive hidden count shows the chip, whose tap reports "home.overflow" through
        // onNotice. Zero or a negative count shows a fixed 72×20 dp wave instead.
        if (hidden > 0) {
            MoreCardsChip(hidden = hidden, onClick = { callbacks.onNotice("home.overflow") })
        } else {
            PersonaWave(
                seed = blueprint.waveSeed,
                color = colors.accent,
                modifier = Modifier
                    .width(72.dp)
                    .height(20.dp),
            )
        }
    }
}

@Composable
internal fun SosAckBanner(text: String) {
    val colors = AldebexTheme.colors
    // Passes null for onClick, whereas LocationBanner forwards callbacks.onLocationBadge.
    Banner(text, AldebexIcons.heart, colors.success, colors.onSuccess, onClick = null)
}

/**
 * Shows who can see the location. When [sharingWith] has at least two viewers and the full line
 * would not fit on a single line, it collapses to a count form.
 */
@Composable
fun LocationBanner(sharingWith: List<String>, callbacks: SeniorHomeCallbacks) {
    val tokens = AldebexTheme.tokens
    val colors = tokens.colors
    val full = "موقعیتت را می‌بینند: " + sharingWith.joinToString("، ")
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Pixels left for text after the banner chrome. For example, a maxWidth of 1000 px with
        // chrome rounding to 120 px leaves 880. If the chrome is wider than maxWidth, room goes
        // negative and the text never fits.
        val room = constraints.maxWidth - with(density) { BANNER_CHROME.roundToPx() }
        // Remeasured only when the text, style or available room changes.
        val fits = remember(full, tokens.type.body, room) {
            // Measured as one unwrapped line, so the width compared is the text's full natural
            // width.
            measurer.measure(
                text = full,
                style = tokens.type.body,
                maxLines = 1,
                softWrap = false,
            ).size.width <= room
        }
        // Collapses only when the text overflows and there are at least two viewers. With three
        // viewers that overflow, the text becomes locationBannerCount(3). With one viewer, or
        // none, the full line is kept even when it overflows.
        Banner(
            text = if (!fits && sharingWith.size >= 2) locationBannerCount(sharingWith.size) else full,
            icon = AldebexIcons.location,
            backgroundColor = colors.attention,
            contentColor = colors.onAttention,
            onClick = callbacks.onLocationBadge,
        )
    }
}
