/*
 * Shows each MapEvent.Message from a flow as a snackbar, resolving its text with the context, and
 * ignores every other event.
 */
package app.aldebex.family.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import app.aldebex.family.core.resolve
import kotlinx.coroutines.flow.FlowCollector

private class MessageCollector<T>(
    private val snackbar: SnackbarHostState,
    private val context: Context,
) : FlowCollector<MapEvent> {

    override suspend fun emit(value: MapEvent) {
        // showSnackbar suspends until the snackbar is dismissed, so collection pauses until then.
        when (value) {
            is MapEvent.Message -> snackbar.showSnackbar(value.text.resolve(context))
            else -> Unit
        }
    }
}
