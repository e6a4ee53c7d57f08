package app.aldebex.family.care

import app.aldebex.family.core.resolve
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.aldebex.family.ui.LocalSnackbar

// Collects the view model's events and reacts to each one with a snackbar or the onSent callback.
@Composable
fun CareEvents(vm: CareViewModel, onSent: () -> Unit = {}) {
    val snackbar = LocalSnackbar.current
    val context = LocalContext.current
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                // showSnackbar suspends until dismissed, which holds back later events.
                is CareEvent.Message -> snackbar.showSnackbar(event.text.resolve(context))
                // The screen leaves first; the app-wide snackbar still shows the message.
                is CareEvent.Sent -> {
                    onSent()
                    snackbar.showSnackbar(event.text.resolve(context))
                }
            }
        }
    }
}
