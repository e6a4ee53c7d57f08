/*
 * Renames the session to the name held in a Compose state, reporting only failures in a snackbar.
 */
package app.aldebex.family.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import app.aldebex.family.AppContainer
import app.aldebex.family.core.Problems
import app.aldebex.family.core.resolve
import app.aldebex.network.ApiResult

internal suspend fun renameSession(
    c: AppContainer,
    snackbar: SnackbarHostState,
    context: Context,
    nameDelegate: MutableState<String>,
) {
                // The state is read once here, so later edits do not change this request.
                val r = c.session.rename(nameDelegate.value)
                if (r !is ApiResult.Success) snackbar.showSnackbar(Problems.text(r).resolve(context))
}
