package app.aldebex.family.sos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.aldebex.family.R
import app.aldebex.family.ui.FamilyCard
import app.aldebex.model.SosEvent

/** The history's empty state ([emptyHistoryItem]). */
@Composable
internal fun LazyItemScope.EmptySosHistory() = emptyHistoryItem()

/** One incident of the history as a card that opens it. */
@Composable
internal fun SosAlertEventItem(event: SosEvent, now: Long, onOpen: () -> Unit) {
    FamilyCard(
        Modifier.fillMaxWidth(),
        action = onOpen,
        actionLabel = stringResource(R.string.sos_banner_open),
    ) { SosEventCardContent(event, now) }
}

/** Names inside SOS lines. */
object SosMessages {
    /**
     * A member's name isolated from the surrounding right-to-left text, so a Latin name cannot
     * reorder the line; blank for a blank name.
     */
    fun formatSafeName(name: String): String =
        name.trim().takeIf { it.isNotEmpty() }?.let { "\u2068$it\u2069" }.orEmpty()
}
