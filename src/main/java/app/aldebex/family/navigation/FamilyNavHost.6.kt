package app.aldebex.family.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.aldebex.family.link.LinkScreen
import app.aldebex.family.sos.SosHistoryScreen

@Composable
internal fun AnimatedContentScope.linkEntry(
    onBack: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    // The scanned value is carried in the route, so it comes back with this back stack entry and
    // is passed on as scannedToken.
    val scanned = entry.toRoute<LinkRoute>().scanned
    LinkScreen(
        onBack = onBack,
        onPaired = { id, name ->
            // Once paired, the link screen is dropped from the back stack.
            nav.navigate(LinkPendingRoute(id, name)) {
                // inclusive = true removes the LinkRoute entry too, so Back from the pending
                // screen goes to whatever sat below the link screen rather than reopening it.
                popUpTo(LinkRoute::class) { inclusive = true }
            }
        },
        scannedToken = scanned
    )
}

@Composable
internal fun AnimatedContentScope.sosHistoryEntry(
    onBack: () -> Unit,
    openSos: (String, String) -> Unit,
    entry: NavBackStackEntry
) {
    // The SOS callback pairs the tapped SOS id with this route's seniorId.
    val r = entry.toRoute<SosHistoryRoute>()
    val seniorId = r.seniorId
    SosHistoryScreen(
        seniorId = seniorId,
        onBack = onBack,
        onOpen = { sosId -> openSos(r.seniorId, sosId) }
    )
}
