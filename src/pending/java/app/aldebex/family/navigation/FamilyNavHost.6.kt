// Moved from FamilyNavHost.6.kt until their screens are in the build.
import app.aldebex.family.care.ContactsScreen
import app.aldebex.family.care.MedsScreen
import app.aldebex.family.care.RemindersScreen
import app.aldebex.family.gift.GiftWizardScreen
@Composable
internal fun AnimatedContentScope.giftWizardEntry(
    onBack: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    GiftWizardScreen(
        onBack = onBack,
        onCreated = { code, exp, name, qr ->
            // The finished wizard is replaced by the created gift card.
            nav.navigate(GiftCardRoute(code, exp, name, qr)) {
                // Because GiftRoute itself is popped, Back from the gift card cannot return into
                // the finished wizard.
                popUpTo(GiftRoute::class) { inclusive = true }
            }
        }
    )
}

@Composable
internal fun AnimatedContentScope.contactsEntry(
    onBack: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
    // Child routes reuse this entry's seniorId, so edit and proposal screens stay tied to the same
    // senior.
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
