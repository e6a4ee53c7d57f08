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

private const val HANDED_PHONE = "handedPhone"

// The four tabs: home, map, timeline and care.
private val tabs = listOf(
    Tab(HomeRoute, R.string.tab_home, AldebexIcons.home),
    Tab(MapRoute, R.string.tab_map, Icons.Rounded.Map),
    Tab(TimelineRoute, R.string.tab_timeline, AldebexIcons.clock),
    Tab(CareRoute, R.string.tab_care, AldebexIcons.heart),
)

/**
 * Shows exactly one top-level screen, chosen from the root state; the deep link reaches only the
 * main scaffold, so it is not handled during onboarding or on a handed-over phone.
 */
@Composable
fun FamilyRoot(
    deepLink: DeepLink?,
    onDeepLinkHandled: () -> Unit,
) {
    val container = LocalAppContainer.current
    // The factory runs only when no RootViewModel is stored yet; the backend casts throw if the
    // container holds a different backend type.
    val root = viewModel<RootViewModel> {
        createSavedStateHandle()
        RootViewModel(
            session = container.session,
            settings = container.settings,
            backend = container.backend as FamilyBackend,
        )
    }
    // Collection pauses while the lifecycle is below STARTED.
    val state by root.state.collectAsStateWithLifecycle()
    FamilyAppTheme(state.theme) {
        val snackbarHostState = remember { SnackbarHostState() }
        CompositionLocalProvider(LocalSnackbar provides snackbarHostState) {
            // Order matters: the side-phone and sign-in screens are reachable only once a family
            // exists, and a handed-over phone never shows the sign-in step.
            when {
                // No family yet: onboarding, with the tablet handoff as an extra step.
                !state.hasFamily -> OnboardingScreen(
                    onBackend = root::onFamilyCreated,
                    extraStep = { TabletClaimStep(container.backend as FamilyBackend, root::onFamilyCreated) },
                    modifier = Modifier.fillMaxSize(),
                )
                // A handed-over side-phone.
                root.handedPhone -> SideScreen(
                    backend = container.backend as FamilyBackend,
                    leaveLabel = stringResource(R.string.side_leave),
                    modifier = Modifier.fillMaxSize(),
                    onLeave = { root.leaveHandedPhone(fromHardware = false) },
                    onLeaveOptionsChange = root::setLeaveOptions,
                )
                // Signed out of the server but still in the family: onboarding rebuilds the sign-in step.
                state.needsSignIn -> OnboardingScreen(
                    onBackend = root::onSignedIn,
                    extraStep = null,
                    joiningFamily = true,
                    modifier = Modifier.fillMaxSize(),
                )
                else -> {
                    // The subject role gets its own invite action.
                    FamilyScaffold(tabs, deepLink, onDeepLinkHandled, root.onSignOut, root::onAnalyticsDismissed, FeatureFlag.CareTab, root::requestLeave, currentRole = state.role, onInvite = if (state.role == Role.Subject) container.onShareInvite else null)
                    // Runs only on the main scaffold, never during onboarding or on a side-phone.
                    AuToSurveyOfferEffect(container)
                }
            }
        }
    }
}
