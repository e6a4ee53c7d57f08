package app.aldebex.family.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.aldebex.family.media.MessagesScreen
import app.aldebex.family.media.PhotoCheckInScreen
import app.aldebex.family.settings.CirclesScreen
import app.aldebex.family.settings.SettingsScreen

// Moved from FamilyNavHost.7.kt (the rest waits for its screens under src/pending).

@Composable
internal fun settingsDestination(
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // These routes carry no arguments, so the callbacks depend on the controller alone.
    val onOpenNotifications: () -> Unit = remember(nav) { { nav.navigate(NotificationSettingsRoute) } }
    val onOpenCircles: () -> Unit = remember(nav) { { nav.navigate(CirclesRoute) } }
    val onOpenPrivacy: () -> Unit = remember(nav) { { nav.navigate(PrivacyRoute) } }
    val onOpenDiagnostics: () -> Unit = remember(nav) { { nav.navigate(DebugRoute) } }
    // launchSingleTop keeps repeated taps from stacking a second change-password entry when it is
    // already on top.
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
    // Compose opens the voice note route for the same senior, matching the photo check-in voice
    // action.
    val onOpenCompose: () -> Unit = remember(nav, r) { { nav.navigate(VoiceNoteRoute(seniorId = r.seniorId)) } }
    MessagesScreen(seniorId, back, onOpenCompose)
}
