/*
 * Two suspend actions on the app container for safe zones. One stores the zone-alert switch inside
 * the notification preferences. The other deletes a zone through the location repository and
 * reports the outcome in a snackbar, using the zone's name on success and Problems' wording
 * otherwise.
 */
package app.aldebex.family.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import app.aldebex.family.AppContainer
import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.core.resolve
import app.aldebex.family.ui.show
import app.aldebex.model.SafeZone
import app.aldebex.model.SeniorSummary
import app.aldebex.network.ApiResult

/** The zone alerts switch: stored in the notification preferences. */
internal suspend fun setZonesNotify(c: AppContainer, on: Boolean) =
    c.settings.update { it.copy(notify = it.notify.copy(zones = on)) }

/** Deletes [zone] and says how it went. */
internal suspend fun deleteZone(
    c: AppContainer,
    seniorId: String,
    zone: SafeZone,
    snackbar: SnackbarHostState,
    context: Context,
    senior: SeniorSummary?,
) {
    // Only Success counts as done; any other ApiResult is passed to Problems.text along with the
    // senior's addressAs, or null when no senior is known.
    val r = c.location.deleteZone(seniorId, zone.id)
    val text = if (r is ApiResult.Success) UiText.res(R.string.zone_deleted, zone.name) else Problems.text(r, senior?.addressAs)
    // The text is resolved against the context before showing, since the snackbar takes a plain
    // string.
    snackbar.show(text.resolve(context))
}
