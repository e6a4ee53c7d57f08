package app.aldebex.family.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.aldebex.family.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Reagiert auf einen Deep Link, sobald die App angemeldet ist: stellt gegebenenfalls zuerst den
 * Senior ein und öffnet dann das Ziel des Links.
 */
internal suspend fun handleDeepLink(
    deepLink: DeepLink?,
    nav: NavHostController,
    onDeepLinkHandled: () -> Unit,
    state: State<RootUiState>,
    container: AppContainer,
) {
    // Returns without marking the link handled, so it stays pending until sign-in.
    if (deepLink == null || state.value.start != StartState.SIGNED_IN) return
    // The nav host's graph is set only once the scaffold lays out its content; the link waits for it.
    nav.currentBackStackEntryFlow.first()
    // The senior is selected before navigating, so the target opens for that senior.
    deepLink.seniorId?.let { container.seniors.select(it) }
    // The nav controller is driven from the main thread only.
    withContext(Dispatchers.Main.immediate) {
        when (deepLink.open) {
            "timeline" -> nav.navigate(TimelineRoute) { launchSingleTop = true }
            "link" -> deepLink.code?.let { nav.navigate(LinkRoute(it)) { launchSingleTop = true } }
            // Unbekanntes Ziel: nur als erledigt markieren.
            else -> Unit
        }
    }
    // Reached on every branch, including "link" without a code.
    onDeepLinkHandled()
}
