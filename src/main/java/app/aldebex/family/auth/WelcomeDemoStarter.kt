package app.aldebex.family.auth

import app.aldebex.family.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WelcomeDemoStarter(
    private val container: AppContainer,
    private val onStart: () -> Unit,
) {
    suspend fun start() {
        // Switch demo mode on before continuing.
        container.setDemoMode(true)
        // Runs only after setDemoMode returns, so onStart always sees demo mode on. It navigates,
        // which the nav controller allows on the main thread only.
        withContext(Dispatchers.Main.immediate) { onStart() }
    }
}
