/*
 * Reacts to every ChangePasswordEvent, whatever its kind, by showing the done text in a snackbar
 * and then calling onBack.
 */
package app.aldebex.family.auth

import androidx.compose.material3.SnackbarHostState
import app.aldebex.family.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class ChangePasswordEventCollector(private val container: AppContainer, private val onBack: () -> Unit, private val snackbar: SnackbarHostState, private val done: String) : FlowCollector<ChangePasswordEvent> {
    override suspend fun emit(value: ChangePasswordEvent) {
        // showSnackbar suspends until it is dismissed, so launching it separately lets onBack run
        // at once.
        container.appScope.launch(Dispatchers.Main) {
            snackbar.showSnackbar(done)
        }
        onBack()
    }
}
