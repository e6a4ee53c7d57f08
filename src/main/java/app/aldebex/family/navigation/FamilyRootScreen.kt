/*
 * Shows a full-screen logo while the root view model's start state is loading, then builds the
 * navigation shell. After loading, it creates a nav controller, fixes the start destination, and
 * launches two effects: one collects root events with a coroutine scope, the snackbar host and the
 * resolved session-error text, and one handles deep links. The current back stack entry decides
 * whether the bottom bar shows and which tab is selected. Tab clicks go to tabSelected, and
 * familyRootContent draws the graph inside the scaffold padding.
 */
package app.aldebex.family.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import app.aldebex.designsystem.components.AldebexLogo
import app.aldebex.designsystem.components.LogoStyle
import app.aldebex.family.AppContainer
import app.aldebex.family.R

import kotlinx.coroutines.launch

// Family root screen: the loading splash, the setup effects, and the scaffold with the
// bottom tab bar.
@Composable
internal fun familyRootScreen(
    root: RootViewModel,
    deepLink: DeepLink?,
    state: State<RootUiState>,
    container: AppContainer,
    onDeepLinkHandled: () -> Unit,
    snackbar: SnackbarHostState,
) {
    // Reading state.value during composition subscribes this function, so any new RootUiState
    // recomposes it.
    val rootState = state.value

    if (rootState.start == StartState.LOADING) {
        // Splash while the start state is still loading.
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) {
            AldebexLogo(
                modifier = Modifier.size(96.dp),
                style = LogoStyle.MarkHamrah,
                contentDescription = "فانوس همراه",
            )
        }
        // Returning early means no nav controller, remembered values or effects exist during
        // loading; they are first created on the recomposition after loading ends.
        return
    }

    val nav = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // stringResource is composable, so the text is resolved here rather than inside the
    // event-collecting coroutine.
    val expiredText = stringResource(R.string.error_session)

    // Remembered without keys, the start route is fixed at first composition; later sign-outs go
    // through the SignedOut event instead of rebuilding the graph.
    val start: Any =
        remember {
            if (rootState.start == StartState.SIGNED_IN) HomeRoute else WelcomeRoute
        }

    // Keyed only on root, so collection keeps running across recompositions and restarts only if a
    // different view model is passed.
    LaunchedEffect(root) { collectRootEvents(root, nav, scope, snackbar, expiredText) }

    // The State object is passed instead of the rootState snapshot so the handler can read the
    // current value, and the effect restarts whenever the link or the start state changes.
    LaunchedEffect(deepLink, rootState.start) { handleDeepLink(deepLink, nav, onDeepLinkHandled, state, container) }

    val backStack by nav.currentBackStackEntryAsState()
    // The destination is null until the graph is attached, so showTabs is false on that first
    // frame.
    val dest = backStack?.destination
    // The tab bar shows only while a tab's own route is the current destination.
    val showTabs = tabs.any { t -> dest?.hasRoute(t.route::class) == true }
    Scaffold(
        bottomBar = {
            if (showTabs) {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    tabs.forEach { t ->
                        val selected = dest?.hasRoute(t.route::class) == true
                        // Selection uses the same route-class check as showTabs, so the tab whose
                        // route is current is the one highlighted.
                        NavigationBarItem(
                            selected = selected,
                            onClick = { tabSelected(nav, t) },
                            icon = { Icon(t.icon, contentDescription = null) },
                            label = { Text(stringResource(t.label)) },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        familyRootContent(nav = nav, start = start, showTabs = showTabs, context = context, padding = pad)
    }
}
