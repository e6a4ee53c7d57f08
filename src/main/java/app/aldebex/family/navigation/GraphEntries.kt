/*
 * These composable entries each decode a typed route from their NavBackStackEntry (except the gift
 * wizard, which reads none) and wire the screen's callbacks to NavHostController navigation. The
 * senior screens pass the route's seniorId into the screen and into every follow-up route, so
 * child screens stay scoped to that senior. Pairing and gift creation navigate with popUpTo
 * inclusive, which removes the originating route before the next screen shows.
 */
package app.aldebex.family.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.aldebex.family.care.ContactsScreen
import app.aldebex.family.care.MedsScreen
import app.aldebex.family.care.RemindersScreen
import app.aldebex.family.gift.GiftWizardScreen
import app.aldebex.family.link.LinkScreen
import app.aldebex.family.sos.SosHistoryScreen

@Composable
internal fun AnimatedContentScope.linkEntry(
    onBack: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    // toRoute decodes the entry's arguments into a LinkRoute, and its scanned value goes to the
    // screen unchanged as scannedToken.
    val scanned = entry.toRoute<LinkRoute>().scanned
    LinkScreen(
        onBack = onBack,
        onPaired = { id, name ->
            // Once paired, the link screen is dropped from the back stack.
            nav.navigate(LinkPendingRoute(id, name)) {
                // With inclusive set to true, LinkRoute itself is popped, so back from the pending
                // screen returns to whatever sat below the link screen.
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

@Composable
internal fun AnimatedContentScope.contactsEntry(
    onBack: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    // The decoded seniorId is reused in both ContactEditRoute and ProposalsRoute, pairing the
    // tapped contactId with the current senior.
    val r = entry.toRoute<ContactsRoute>()
    val seniorId = r.seniorId
    ContactsScreen(
        seniorId = seniorId,
        onBack = onBack,
        onOpenContact = { contactId -> nav.navigate(ContactEditRoute(r.seniorId, contactId)) },
        onOpenProposals = { nav.navigate(ProposalsRoute(r.seniorId)) }
    )
}

@Composable
internal fun AnimatedContentScope.medsEntry(
    onBack: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    val r = entry.toRoute<MedsRoute>()
    val seniorId = r.seniorId
    MedsScreen(
        seniorId = seniorId,
        onBack = onBack,
        onOpenMed = { medId -> nav.navigate(MedEditRoute(r.seniorId, medId)) },
        onOpenProposals = { nav.navigate(ProposalsRoute(r.seniorId)) }
    )
}

@Composable
internal fun AnimatedContentScope.remindersEntry(
    onBack: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    val r = entry.toRoute<RemindersRoute>()
    val seniorId = r.seniorId
    RemindersScreen(
        seniorId = seniorId,
        onBack = onBack,
        onOpenReminder = { reminderId -> nav.navigate(ReminderEditRoute(r.seniorId, reminderId)) },
        onOpenProposals = { nav.navigate(ProposalsRoute(r.seniorId)) }
    )
}

@Composable
internal fun AnimatedContentScope.giftWizardEntry(
    onBack: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    // The entry parameter is never read here; the four onCreated values pass into GiftCardRoute in
    // the same order.
    GiftWizardScreen(
        onBack = onBack,
        onCreated = { code, exp, name, qr ->
            // The finished wizard is replaced by the created gift card.
            nav.navigate(GiftCardRoute(code, exp, name, qr)) {
                // Popping GiftRoute inclusively means back from the gift card skips the wizard
                // entirely.
                popUpTo(GiftRoute::class) { inclusive = true }
            }
        }
    )
}
