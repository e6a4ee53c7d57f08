/*
 * Tracks whether a lifecycle owner is between onStart and onStop, publishing the result as a
 * StateFlow and calling the matching callback after each change.
 */
package app.aldebex.family.sync

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the app UI is in the foreground. */
class AppVisibility(
    private val onForeground: () -> Unit,
    private val onBackground: () -> Unit,
) : DefaultLifecycleObserver {
    private val _foreground = MutableStateFlow(false)
    val foreground: StateFlow<Boolean> = _foreground.asStateFlow()

    /**
     * The flag is set before the callback runs, so onForeground already sees foreground as true.
     */
    override fun onStart(owner: LifecycleOwner) {
        _foreground.value = true
        onForeground()
    }

    override fun onStop(owner: LifecycleOwner) {
        _foreground.value = false
        onBackground()
    }
}
