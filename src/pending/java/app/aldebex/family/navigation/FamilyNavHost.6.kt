// Moved from FamilyNavHost.6.kt until their screens are in the build.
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
