/*
 * Hosts the navigation graph in a fading NavHost and opens the SOS screen as a separate activity
 * when the graph reports a session and SOS id. Extension helpers on the same controller switch
 * tabs or reset to Home by reshaping the back stack.
 */
package app.aldebex.family.navigation

import android.content.Context
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import app.aldebex.family.sos.SosActivity

@Composable
internal fun familyRootContent(
    nav: NavHostController,
    start: Any,
    showTabs: Boolean,
    context: Context,
    padding: PaddingValues,
) {
    // With tabs hidden no bottom padding is applied, so content reaches the screen edge.
    val bottom = if (showTabs) padding.calculateBottomPadding() else 0.dp
    // Consuming the same bottom inset keeps nested content from padding for it a second time.
    NavHost(
        nav,
        startDestination = start,
        modifier = Modifier
            .padding(bottom = bottom)
            .consumeWindowInsets(PaddingValues(bottom = bottom)),
        enterTransition = { fadeIn() },
        exitTransition = { fadeOut() },
    ) {
        graph(nav) { sessionId, sosId ->
            context.startActivity(SosActivity.intent(context, sessionId, sosId))
        }
    }
}

internal fun tabSelected(nav: NavHostController, t: Tab) {
    nav.switchTab(t.route)
}

internal fun NavHostController.home() = navigate(HomeRoute) {
    // popUpTo(0) with inclusive clears the whole back stack, leaving Home as the only entry.
    popUpTo(0) { inclusive = true }
    launchSingleTop = true
}

// Keeps a single copy of each tab on the back stack and restores its saved state.
internal fun NavHostController.switchTab(route: Any) = navigate(route) {
    // The graph's start destination stays at the bottom, and entries above it are saved so a later
    // tab switch can bring them back.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

/**
 * Yields null while the State holds no back-stack entry.
 */
private fun familyRootEntry(e: State<NavBackStackEntry?>): NavBackStackEntry? = e.value
