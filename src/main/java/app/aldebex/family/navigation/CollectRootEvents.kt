/*
 * Turns each RootViewModel event into a navigation change, with a snackbar message for an expired
 * session, and suspends while it keeps collecting events.
 */
package app.aldebex.family.navigation

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Verarbeitet die Root-Events. [RootEvent.SignedIn] springt vom Willkommens- oder Telefon-Screen
 * auf die Startseite. [RootEvent.SignedOut]/[RootEvent.SessionExpired] räumen den Back-Stack bis
 * zum Willkommens-Screen; bei abgelaufener Sitzung erscheint zusätzlich ein Snackbar-Hinweis.
 */
internal suspend fun collectRootEvents(
    root: RootViewModel,
    nav: NavHostController,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    expiredText: String,
) {
    // collect keeps suspending while the events flow stays open, so the caller needs a dedicated
    // coroutine, and each event is handled before the next one.
    root.events.collect { event ->
        when (event) {
            RootEvent.SignedIn -> {
                val onBoarding =
                    nav.currentBackStackEntry?.destination?.hasRoute(WelcomeRoute::class) == true ||
                        nav.currentBackStackEntry?.destination?.hasRoute(PhoneRoute::class) == true
                // If there is no current entry, or it is neither onboarding route, a sign-in
                // leaves the back stack untouched.
                if (onBoarding) nav.home()
            }

            // popUpTo(0) with inclusive removes every entry, so Back cannot return to signed-in
            // screens.
            RootEvent.SignedOut ->
                nav.navigate(WelcomeRoute) { popUpTo(0) { inclusive = true } }

            RootEvent.SessionExpired -> {
                nav.navigate(WelcomeRoute) { popUpTo(0) { inclusive = true } }
                // showSnackbar suspends until the message is dismissed, so it runs in the separate
                // scope and event collection goes on.
                scope.launch {
                    snackbar.showSnackbar(expiredText)
                }
            }
        }
    }
}
