/*
 * Each function reads its typed route from the back stack entry and turns the screen's callbacks
 * into navigation calls. The phone screen leads to the code screen and then the name screen, or to
 * registration. Registration returns a phone number by writing the "handedPhone" key into the
 * phone screen's savedStateHandle, which the phone screen observes as a flow. Every finished
 * sign-in clears the whole back stack.
 */
package app.aldebex.family.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import app.aldebex.family.auth.NameScreen
import app.aldebex.family.auth.OtpScreen
import app.aldebex.family.auth.PhoneScreen
import app.aldebex.family.auth.RegisterScreen
import app.aldebex.family.link.AddSeniorScreen

// The sign-in flow's destinations: phone, registration, code, name, and adding a senior.

@Composable
internal fun phoneScreen(back: () -> Unit, nav: NavHostController, entry: NavBackStackEntry) {
    // 注册页通过本页的 savedStateHandle 交回手机号
    val handed by entry.savedStateHandle
        .getStateFlow("handedPhone", "")
        .collectAsStateWithLifecycle()
    // With launchSingleTop, a second tap while registration is already on top reuses that entry
    // instead of stacking another copy.
    PhoneScreen(
        onBack = back,
        onSent = { phone, dev, resend -> nav.navigate(OtpRoute(phone, dev, resend)) },
        onGoRegister = { phone ->
            nav.navigate(RegisterRoute(phone)) { launchSingleTop = true }
        },
        onSignedIn = { isNew ->
            nav.navigate(if (isNew) OnboardingRoute else HomeRoute) {
                // popUpTo(0) with inclusive removes every entry, so Back from Onboarding or Home
                // leaves the app instead of returning to sign-in.
                popUpTo(0) { inclusive = true }
            }
        },
        handedPhone = handed,
    )
}

/**
 * onSignInInstead writes the phone before calling back(), because after the pop
 * previousBackStackEntry would no longer be the phone screen. If there is no previous entry, the
 * write is skipped and back() still runs.
 */
@Composable
internal fun registerScreen(back: () -> Unit, nav: NavHostController, it: NavBackStackEntry) {
    RegisterScreen(
        initialPhone = it.toRoute<RegisterRoute>().phone,
        onBack = back,
        // Another sign-in method is handled on the phone screen behind this one.
        onUseMethod = { back() },
        // A registered account is new: it starts where a new member's sign-in does.
        onSignedIn = { nav.navigate(OnboardingRoute) { popUpTo(0) { inclusive = true } } },
        onSignInInstead = { phone ->
            val entry = nav.previousBackStackEntry
            entry?.savedStateHandle?.set("handedPhone", phone)
            back()
        },
    )
}

@Composable
internal fun otpScreen(back: () -> Unit, nav: NavHostController, it: NavBackStackEntry) {
    // toRoute decodes the entry's arguments into the typed OtpRoute.
    val r = it.toRoute<OtpRoute>()
    // onNext passes the phone and code on to the name screen, which receives both through
    // NameRoute.
    OtpScreen(
        phone = r.phone,
        devCode = r.devCode,
        resendInSec = r.resendInSec,
        onBack = back,
        onNext = { p, c -> nav.navigate(NameRoute(p, c)) },
        onDone = { isNew ->
            nav.navigate(if (isNew) OnboardingRoute else HomeRoute) {
                popUpTo(0) { inclusive = true }
            }
        },
    )
}

@Composable
internal fun nameScreen(back: () -> Unit, nav: NavHostController, it: NavBackStackEntry) {
    val r = it.toRoute<NameRoute>()
    // The name step always ends at Onboarding with the stack cleared.
    NameScreen(
        phone = r.phone,
        code = r.code,
        onBack = back,
        onDone = {
            nav.navigate(OnboardingRoute) { popUpTo(0) { inclusive = true } }
        },
    )
}

@Composable
internal fun addSeniorScreen(back: () -> Unit, nav: NavHostController, it: NavBackStackEntry) {
    // The arguments are positional, so their order must match AddSeniorScreen's parameters. back
    // fills two of the slots.
    AddSeniorScreen(
        false,
        back,
        { nav.navigate(LinkRoute()) },
        { nav.navigate(GiftRoute) },
        back,
        { id, name -> nav.navigate(LinkPendingRoute(id, name)) },
    )
}
