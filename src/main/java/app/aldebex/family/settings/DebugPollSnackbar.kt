/*
 * Runs one sync poll through the container and shows whether it succeeded as a snackbar message.
 */
package app.aldebex.family.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import app.aldebex.family.AppContainer
import app.aldebex.family.R

internal suspend fun debugPollSnackbar(c: AppContainer, snackbar: SnackbarHostState, context: Context) {
                    val ok = c.sync.pollAndNotify()
                    // Suspends until the snackbar is dismissed or times out, so the caller stays
                    // suspended until then.
                    snackbar.showSnackbar(
                        context.getString(
                            if (ok) R.string.debug_poll_ok else R.string.debug_poll_fail,
                        ),
                    )
}
