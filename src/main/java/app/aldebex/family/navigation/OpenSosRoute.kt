package app.aldebex.family.navigation

import androidx.navigation.NavHostController

/**
 * Öffnet den SOS-Vorfall aus der [SosRoute] und nimmt den [SosRoute]-Eintrag anschließend
 * vom Back-Stack.
 */
internal fun openSosRoute(
    openSos: (seniorId: String, incidentId: String) -> Unit,
    route: SosRoute,
    nav: NavHostController,
) {
    openSos(route.seniorId, route.sosId)
    // Removes the forwarding entry so Back does not reopen the incident.
    nav.popBackStack()
}
