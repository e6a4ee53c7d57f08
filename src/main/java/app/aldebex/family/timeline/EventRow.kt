/*
 * Renders one event as a row: EventPresenter turns the event into a title, an optional detail, a
 * visual and a tone, and Formats turns its timestamp into a clock string and a relative string
 * measured against the caller's now. Those values feed both the visible texts and one merged
 * screen-reader label. Because now is a parameter, the relative text changes only when the caller
 * recomposes with a new value.
 */
package app.aldebex.family.timeline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.aldebex.family.core.Formats
import app.aldebex.family.core.asString
import app.aldebex.family.ui.FamilyIcons
import app.aldebex.family.ui.IconBadge
import app.aldebex.model.Event
import java.time.ZoneId

/**
 * One event. An icon badge, a title, an optional dimmer detail line beneath it,
 * and the wall-clock time (and optionally "how long ago") on the trailing edge.
 * Merges into one screen-reader label made of the title, the detail and the
 * relative time.
 */
@Composable
public fun EventRow(
    event: Event,
    now: Long,
    modifier: Modifier = Modifier,
    /** Show "how long ago" under the clock time. */
    showRelative: Boolean = false,
    zone: ZoneId = Formats.zone,
) {
    // Keyed on event, so present runs again only when a different event arrives, not on every
    // recomposition caused by now.
    val line = remember(event) { EventPresenter.present(event) }
    val title = line.title.asString()
    val detail: String? = line.detail?.asString()
    val clock = Formats.clock(event.at, zone)
    // This is computed even when showRelative is false, because the spoken label always includes
    // it.
    val ago = Formats.relative(event.at, now, zone)
    // Parts are joined with an Arabic comma, so a title A, no detail and ago B give "A، B".
    val spokenDescription = buildList {
        add(title)
        if (detail != null) add(detail)
        add(ago)
    }.joinToString("، ")

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .semantics(mergeDescendants = true) { contentDescription = spokenDescription },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon = FamilyIcons.of(line.visual), tone = line.tone, size = 40.dp)
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column all the leftover width, so the trailing time column
        // keeps its natural size.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            if (detail != null) {
                Text(
                    text = detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = clock,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The relative time appears on screen only when showRelative is true; it is spoken
            // either way.
            if (showRelative) {
                Text(
                    text = ago,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
