// Destinations of graph() in FamilyNavHost.4.kt whose screens are not in the build yet.
import app.aldebex.family.care.ContactEditScreen
import app.aldebex.family.care.MedEditScreen
import app.aldebex.family.care.ReminderEditScreen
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

    composable<ContactsRoute> { contactsEntry(back, nav, it) }

    composable<ContactEditRoute> {
        val r = it.toRoute<ContactEditRoute>()
        ContactEditScreen(r.seniorId, r.contactId, back)
    }

    composable<MedsRoute> { medsEntry(back, nav, it) }

    composable<MedEditRoute> { val r = it.toRoute<MedEditRoute>(); MedEditScreen(r.seniorId, r.planId, back) }

    composable<RemindersRoute> { remindersEntry(back, nav, it) }

    composable<ReminderEditRoute> {
        val r = it.toRoute<ReminderEditRoute>(); ReminderEditScreen(r.seniorId, r.reminderId, back)
    }

    composable<HomeEditorRoute> { homeEditorDestination(back, nav, this, it) }

    composable<ModulesRoute> { modulesDestination(back, nav, this, it) }


