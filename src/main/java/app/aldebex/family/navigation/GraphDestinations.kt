/*
 * Builds the composable bodies for the family settings, circles, photo check-in, messages, home
 * editor and modules destinations. Where a screen needs a senior, its function decodes the typed
 * route from the back stack entry and passes that seniorId into every route it opens next, so
 * photo check-in leads to messages or voice notes for the same senior. Both editing flows end by
 * replacing themselves with the proposals route.
 */
package app.aldebex.family.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.aldebex.family.care.HomeEditorScreen
import app.aldebex.family.care.ModulesScreen
import app.aldebex.family.media.MessagesScreen
import app.aldebex.family.media.PhotoCheckInScreen
import app.aldebex.family.settings.CirclesScreen
import app.aldebex.family.settings.SettingsScreen

// Private composable bodies for the family navigation destinations. Each one reads its
// route arguments from the back stack entry, remembers its navigation callbacks and
// shows its screen.

@Composable
internal fun settingsDestination(
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Each callback is remembered with nav as its key, so the screen gets the same lambda
    // instances across recompositions and new ones only if the controller changes.
    val onOpenNotifications: () -> Unit = remember(nav) { { nav.navigate(NotificationSettingsRoute) } }
    val onOpenCircles: () -> Unit = remember(nav) { { nav.navigate(CirclesRoute) } }
    val onOpenPrivacy: () -> Unit = remember(nav) { { nav.navigate(PrivacyRoute) } }
    val onOpenDiagnostics: () -> Unit = remember(nav) { { nav.navigate(DebugRoute) } }
    // launchSingleTop stops a second change-password entry from being pushed when one is already
    // on top of the back stack.
    val onOpenChangePassword: () -> Unit = remember(nav) { { nav.navigate(ChangePasswordRoute) { launchSingleTop = true } } }
    SettingsScreen(
        onBack = back,
        onNotifications = onOpenNotifications,
        onCircles = onOpenCircles,
        onPrivacy = onOpenPrivacy,
        onDebug = onOpenDiagnostics,
        onChangePassword = onOpenChangePassword,
    )
}

@Composable
internal fun circlesDestination(
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onAddSenior: () -> Unit = remember(nav) { { nav.navigate(AddSeniorRoute) } }
    CirclesScreen(back, onAddSenior)
}

@Composable
internal fun photoCheckInDestination(
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val r = entry.toRoute<PhotoCheckInRoute>()
    val seniorId = r.seniorId
    val requestNow = r.requestNow
    // Keyed on nav and the decoded route, so the lambda picks up a new seniorId if the entry's
    // route changes.
    val onOpenVoice: () -> Unit = remember(nav, r) { { nav.navigate(VoiceNoteRoute(seniorId = r.seniorId)) } }
    val onOpenMessages: () -> Unit = remember(nav, r) { { nav.navigate(MessagesRoute(seniorId = r.seniorId)) } }
    PhotoCheckInScreen(seniorId, requestNow, back, onOpenVoice, onOpenMessages)
}

@Composable
internal fun messagesDestination(
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val r = entry.toRoute<MessagesRoute>()
    val seniorId = r.seniorId
    val onOpenCompose: () -> Unit = remember(nav, r) { { nav.navigate(VoiceNoteRoute(seniorId = r.seniorId)) } }
    MessagesScreen(seniorId, back, onOpenCompose)
}

@Composable
internal fun homeEditorDestination(
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val r = entry.toRoute<HomeEditorRoute>()
    val seniorId = r.seniorId
    val onSubmitted: () -> Unit = remember(nav, r) {
        {
            nav.navigate(ProposalsRoute(seniorId = r.seniorId)) {
                // Inclusive popUpTo removes the editor entry before proposals is pushed: a stack
                // ending in HomeEditor(seniorId = 7) becomes one ending in Proposals(seniorId =
                // 7), so back from proposals does not return to the submitted editor.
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
                // Same replacement as the home editor: the modules entry is removed, so back from
                // proposals does not reach it.
                popUpTo<ModulesRoute> { inclusive = true }
            }
        }
    }
    ModulesScreen(seniorId, back, onSubmitted)
}
