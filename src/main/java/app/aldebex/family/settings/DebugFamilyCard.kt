/*
 * Shows a debug section inside a column: a text field for overriding the server base address,
 * buttons that store or clear that override in the container's settings, and read-only lines for
 * the live state, time since last sync and push availability. Typing only updates the caller's
 * MutableState. Nothing is stored until Save launches a settings update on the given scope.
 */
package app.aldebex.family.settings

import app.aldebex.family.data.backend.LiveState
import app.aldebex.family.data.settings.SyncMarkers
import app.aldebex.family.BuildConfig
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldebex.family.AppContainer
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.debugFamilyCardContent(
    url: MutableState<String>,
    c: AppContainer,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    live: State<LiveState>,
    markers: State<SyncMarkers>,
) {
    Text(stringResource(R.string.debug_server), style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
    // Each edit is trimmed before it is stored, so a space typed at either end disappears at once.
    OutlinedTextField(
        url.value, { url.value = it.trim() },
        label = { Text(stringResource(R.string.debug_base_url)) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The remember keys cover every captured value, so onClick keeps the same lambda across
        // recompositions. The lambda reads url.value only when clicked, so it saves the text the
        // field shows at that moment.
        val onSave = remember<() -> Unit>(scope, c, url, snackbar, context) {
            {
                scope.launch {
                    c.settings.update { it.copy(baseUrlOverride = url.value) }
                    // showSnackbar suspends until the message is dismissed. It runs only after the
                    // update returns, so a throwing update ends the coroutine with no message.
                    snackbar.showSnackbar(context.getString(R.string.debug_saved))
                }
            }
        }
        PrimaryButton(
            stringResource(R.string.action_save),
            onClick = onSave,
            modifier = Modifier.weight(1f),
        )
        // Snackbar and context are left out of the keys because this lambda does not use them.
        val onReset = remember<() -> Unit>(url, scope, c) {
            {
                // The field shows the built-in address and the stored override is cleared, so
                // the next call goes there. The write runs asynchronously and shows no snackbar.
                url.value = BuildConfig.API_BASE_URL
                scope.launch { c.settings.update { it.copy(baseUrlOverride = null) } }
            }
        }
        SecondaryButton(
            stringResource(R.string.debug_reset),
            onClick = onReset,
            modifier = Modifier.weight(1f),
        )
    }
    Spacer(Modifier.height(6.dp))
    // Reading live.value here recomposes the card whenever that state changes.
    Text(stringResource(R.string.debug_live, live.value.name), style = MaterialTheme.typography.bodySmall)
    // With no recorded sync time the line shows an em dash. The relative text uses the clock at
    // composition time and only changes when the card recomposes.
    Text(stringResource(R.string.debug_last_sync, markers.value.lastSyncAt?.let { Formats.relative(it, System.currentTimeMillis()) } ?: "\u2014"), style = MaterialTheme.typography.bodySmall)
    Text(
        stringResource(if (c.push.available) R.string.debug_push_on else R.string.debug_push_off),
        style = MaterialTheme.typography.bodySmall,
    )
}
