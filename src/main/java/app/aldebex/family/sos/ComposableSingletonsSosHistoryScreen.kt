package app.aldebex.family.sos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.ui.EmptyState

/** Composable content lambdas for the SOS history screen. */

val emptyHistoryItem: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
        // Shown when the history has no incidents.
        EmptyState(
            icon = AldebexIcons.sos,
            title = stringResource(app.aldebex.family.R.string.sos_history_empty_title),
            body = stringResource(app.aldebex.family.R.string.sos_history_empty_body),
        )
    }
