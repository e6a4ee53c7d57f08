// Destinations of graph() in FamilyNavHost.4.kt whose screens are not in the build yet.
import app.aldebex.family.gift.GiftCardScreen
    composable<GiftRoute> { giftWizardEntry(back, nav, it) }
    composable<GiftCardRoute> {
        val r = it.toRoute<GiftCardRoute>()
        GiftCardScreen(
            code = r.code, expiresAt = r.expiresAt, addressAs = r.addressAs,
            qrPayload = r.qrPayload,
            onDone = { if (!nav.popBackStack()) nav.home() },
        )
    }
