package app.aldebex.family.care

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
            val resId = event.messageRes ?: return@collect
            // Events without messageRes are dropped above, so even a navigate event needs a
            // message to reach onSent.
            val text = context.getString(resId,
                *event.messageFormatArgs.toTypedArray<Any>())
            when (event.type) {
                // showSnackbar suspends until dismissed, which holds back later events.
                EVENT_TOAST -> snackbar.showSnackbar(text)
                EVENT_NAVIGATE -> onSent()
            }
        }
    }
}
