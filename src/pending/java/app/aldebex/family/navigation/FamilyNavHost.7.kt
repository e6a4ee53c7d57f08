package app.aldebex.family.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.aldebex.family.care.HomeEditorScreen
import app.aldebex.family.care.ModulesScreen

// Private composable bodies for the family navigation destinations. Each one reads its
// route arguments from the back stack entry, remembers its navigation callbacks and
// shows its screen.

// ── Destinations ────────────────────────────────────────────────────────────

@Composable
internal fun homeEditorDestination(
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val r = entry.toRoute<HomeEditorRoute>()
    val seniorId = r.seniorId
    // Keyed on the controller and the decoded route, so the callback is rebuilt only when either
    // changes and captures the current senior id.
    val onSubmitted: () -> Unit = remember(nav, r) {
        {
            nav.navigate(ProposalsRoute(seniorId = r.seniorId)) {
                // Inclusive pop removes the editor itself, so Back from the proposals screen skips
                // the submitted editor and goes to whatever was beneath it.
                popUpTo<HomeEditorRoute> { inclusive = true }
            }
        }
    }
    HomeEditorScreen(seniorId, back, onSubmitted)
}

@Composable
internal fun modulesDestination(
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val r = entry.toRoute<ModulesRoute>()
    val seniorId = r.seniorId
    val onSubmitted: () -> Unit = remember(nav, r) {
        {
            nav.navigate(ProposalsRoute(seniorId = r.seniorId)) {
                // Same pattern as the home editor: after submitting, modules leaves the back stack
                // and proposals opens for the same senior.
                popUpTo<ModulesRoute> { inclusive = true }
            }
        }
    }
    ModulesScreen(seniorId, back, onSubmitted)
}
