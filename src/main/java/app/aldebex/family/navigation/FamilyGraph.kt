/*
 * Builds the app's navigation graph as an extension on NavGraphBuilder, tying each type-safe route
 * class to the screen shown for it. Route arguments are decoded with toRoute and handed to
 * screens, and each screen's callbacks become nav.navigate, nav.switchTab, nav.home or the shared
 * back lambda. SOS alerts are never displayed inside this graph: the caller's openSos receives the
 * senior id and SOS id, either straight from the dashboard or through the SosRoute entry. Many
 * destinations are delegated to helper functions that take back, nav, the back stack entry and
 * sometimes the composable's scope.
 */
package app.aldebex.family.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import app.aldebex.family.auth.ChangePasswordScreen
import app.aldebex.family.auth.WelcomeScreen
import app.aldebex.family.care.CareScreen
import app.aldebex.family.care.ContactEditScreen
import app.aldebex.family.care.MedEditScreen
import app.aldebex.family.care.ReminderEditScreen
import app.aldebex.family.gift.GiftCardScreen
import app.aldebex.family.care.ProposalsScreen
import app.aldebex.family.home.DashboardNav
import app.aldebex.family.home.DashboardScreen
import app.aldebex.family.link.AddSeniorScreen
import app.aldebex.family.link.LinkPendingScreen
import app.aldebex.family.map.MapScreen
import app.aldebex.family.map.ZonesScreen
import app.aldebex.family.media.VoiceNoteScreen
import app.aldebex.family.talk.TalkRoute
import app.aldebex.family.health.HealthScreen
import app.aldebex.family.settings.NotificationSettingsScreen
import app.aldebex.family.settings.PrivacyScreen
import app.aldebex.family.settings.DebugScreen
import app.aldebex.family.talk.TalkScreen
import app.aldebex.family.timeline.TimelineScreen

/** Registers every destination of the app's navigation graph. */
internal fun NavGraphBuilder.graph(nav: NavHostController, openSos: (String, String) -> Unit) {
    // popBackStack returns a Boolean, so the trailing Unit turns back into a plain () -> Unit that
    // every simple screen can share; the result is dropped, so when nothing can be popped, back
    // does nothing.
    val back = { nav.popBackStack(); Unit }
    composable<WelcomeRoute> { WelcomeScreen({ nav.navigate(PhoneRoute) }) }
    composable<PhoneRoute> { phoneScreen(back, nav, it) }
    composable<RegisterRoute> { registerScreen(back, nav, it) }
    composable<OtpRoute> { otpScreen(back, nav, it) }
    composable<NameRoute> { nameScreen(back, nav, it) }
    composable<OnboardingRoute> {
        // This is the first-run form of the add-senior screen: onBack is null, so this onboarding
        // step offers no way back, and choosing to invite caregivers goes straight to home
        // instead.
        AddSeniorScreen(
            firstRun = true,
            onBack = null,
            onAdded = { nav.navigate(LinkRoute()) },
            onGiftCode = { nav.navigate(GiftRoute) },
            onInviteCaregivers = { nav.home() },
            onPaired = { id, name -> nav.navigate(LinkPendingRoute(id, name)) },
        )
    }
    composable<AddSeniorRoute> { addSeniorScreen(back, nav, it) }
    composable<LinkRoute> { linkEntry(back, nav, it) }
    composable<LinkPendingRoute> {
        val r = it.toRoute<LinkPendingRoute>()
        // The back callback only goes home when popBackStack returns false, meaning there was
        // nothing to pop, so the user is never left on a dead end.
        LinkPendingScreen(
            seniorId = r.seniorId, seniorName = r.seniorName,
            onPaired = { nav.home() },
            onBack = { if (!nav.popBackStack()) nav.home() },
        )
    }
    // Timeline and map are reached through switchTab rather than navigate, and sos is the caller's
    // openSos passed through unchanged. The talk callback packs its three arguments into a single
    // TalkRoute.
    composable<HomeRoute> {
        // The photo check-in opened from the dashboard sets requestNow = true, while the Care
        // screen opens the same route with the default value.
        DashboardScreen(DashboardNav(
            settings = { nav.navigate(SettingsRoute) },
            addSenior = { nav.navigate(AddSeniorRoute) },
            pending = { id, name -> nav.navigate(LinkPendingRoute(id, name)) },
            sos = openSos,
            timeline = { nav.switchTab(TimelineRoute) },
            map = { nav.switchTab(MapRoute) },
            proposals = { nav.navigate(ProposalsRoute(it)) },
            health = { nav.navigate(HealthRoute(it)) },
            photo = { nav.navigate(PhotoCheckInRoute(it, requestNow = true)) },
            voice = { nav.navigate(VoiceNoteRoute(it)) },
            link = { nav.navigate(LinkRoute()) },
            gift = { nav.navigate(GiftRoute) },
            talk = { seniorId, seniorName, placeCall ->
                nav.navigate(TalkRoute(seniorId, seniorName, placeCall))
            },
        ))
    }
    composable<MapRoute> {
        // The zones callback receives a senior id and opens that senior's ZonesRoute.
        MapScreen(
            onZones = { nav.navigate(ZonesRoute(it)) },
            onAddSenior = { nav.navigate(AddSeniorRoute) })
    }
    composable<TimelineRoute> { TimelineScreen({ nav.navigate(AddSeniorRoute) }) }
    composable<CareRoute> {
        // Every callback except onAddSenior receives a senior id and builds the matching route
        // from it.
        CareScreen(
            onContacts = { nav.navigate(ContactsRoute(it)) },
            onMeds = { nav.navigate(MedsRoute(it)) },
            onReminders = { nav.navigate(RemindersRoute(it)) },
            onHomeEditor = { nav.navigate(HomeEditorRoute(it)) },
            onModules = { nav.navigate(ModulesRoute(it)) },
            onProposals = { nav.navigate(ProposalsRoute(it)) },
            onPhoto = { nav.navigate(PhotoCheckInRoute(it)) },
            onMessages = { nav.navigate(MessagesRoute(it)) },
            onVoice = { nav.navigate(VoiceNoteRoute(it)) },
            onHealth = { nav.navigate(HealthRoute(it)) },
            onSosHistory = { nav.navigate(SosHistoryRoute(it)) },
            onAddSenior = { nav.navigate(AddSeniorRoute) })
    }
    composable<SosRoute> {
        val r = it.toRoute<SosRoute>()
        // The SOS route has no screen of its own; it hands the alert over to openSos.
        LaunchedEffect(r) {
            // The SOS entry is popped before handing over, so it does not stay on the back stack
            // with no screen; openSos then gets seniorId first and sosId second.
            nav.popBackStack()
            openSos(r.seniorId, r.sosId)
        }
    }
    composable<SosHistoryRoute> { sosHistoryEntry(back, openSos, it) }
    composable<ProposalsRoute> { ProposalsScreen(it.toRoute<ProposalsRoute>().seniorId, back) }
    composable<GiftRoute> { giftWizardEntry(back, nav, it) }
    composable<GiftCardRoute> {
        val r = it.toRoute<GiftCardRoute>()
        // onDone uses the same fallback as the pending-link screen: pop if possible, otherwise go
        // home.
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
    // Helpers that take this also receive the AnimatedContentScope that composable provides to its
    // content lambda, along with back, nav and the back stack entry.
    composable<HomeEditorRoute> { homeEditorDestination(back, nav, this, it) }
    composable<ModulesRoute> { modulesDestination(back, nav, this, it) }
    // TalkScreen receives the whole decoded route, so seniorId, seniorName and placeCall reach it
    // exactly as the dashboard's talk callback built them.
    composable<TalkRoute> { TalkScreen(it.toRoute<TalkRoute>(), back) }
    composable<ZonesRoute> { ZonesScreen(it.toRoute<ZonesRoute>().seniorId, back) }
    composable<ChangePasswordRoute> { ChangePasswordScreen(onBack = back) }
    composable<HealthRoute> { HealthScreen(it.toRoute<HealthRoute>().seniorId, back) }
    composable<SettingsRoute> { settingsDestination(back, nav, this, it) }
    composable<NotificationSettingsRoute> { NotificationSettingsScreen(onBack = back) }
    composable<CirclesRoute> { circlesDestination(back, nav, this, it) }
    composable<PrivacyRoute> { PrivacyScreen(onBack = back) }
    composable<DebugRoute> { DebugScreen(onBack = back) }
    composable<PhotoCheckInRoute> { photoCheckInDestination(back, nav, this, it) }
    composable<MessagesRoute> { messagesDestination(back, nav, this, it) }
    composable<VoiceNoteRoute> { VoiceNoteScreen(it.toRoute<VoiceNoteRoute>().seniorId, back) }
}
