/*
 * Builds the app's root UI: it reads the shared container from a composition local, gets or
 * creates a RootViewModel from it, and collects that view model's state in a lifecycle-aware way.
 * The theme comes from that state, and one snackbar host is made available to everything below it
 * before the screen is drawn.
 */
package app.aldebex.family.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.ui.FamilyAppTheme
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalSnackbar

// The four tabs: home, map, timeline and care.
internal val tabs = listOf(
    Tab(HomeRoute, R.string.tab_home, AldebexIcons.home),
    Tab(MapRoute, R.string.tab_map, Icons.Rounded.Map),
    Tab(TimelineRoute, R.string.tab_timeline, AldebexIcons.clock),
    Tab(CareRoute, R.string.tab_care, AldebexIcons.heart),
)

@Composable
fun FamilyRoot(
    deepLink: DeepLink?,
    onDeepLinkHandled: () -> Unit,
) {
    val container = LocalAppContainer.current
    // The factory lambda runs only when the current ViewModelStoreOwner holds no RootViewModel
    // yet, so later recompositions reuse the instance built from the first container values.
    val root = viewModel<RootViewModel> {
        createSavedStateHandle()
        // The cast throws ClassCastException if the container's backend is not a FamilyBackend.
        RootViewModel(
            session = container.session,
            settings = container.settings,
            backend = container.backend as FamilyBackend,
        )
    }
    // Collection pauses whenever the lifecycle drops below STARTED.
    val state = root.state.collectAsStateWithLifecycle()
    FamilyAppTheme(state.value.theme) {
        // remember keeps one SnackbarHostState across recompositions, so queued snackbars survive
        // them.
        val snackbarHostState = remember { SnackbarHostState() }
        CompositionLocalProvider(LocalSnackbar provides snackbarHostState) {
            // The same host state goes both through LocalSnackbar and as an argument, and the
            // State object is passed whole rather than its current value.
            familyRootScreen(root, deepLink, state, container, onDeepLinkHandled, snackbarHostState)
        }
    }
}
