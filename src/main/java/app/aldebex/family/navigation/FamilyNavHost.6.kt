package app.aldebex.family.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.aldebex.family.sos.SosHistoryScreen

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
