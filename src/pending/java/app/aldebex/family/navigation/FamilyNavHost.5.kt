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

@Composable
fun FamilyNavHost() {
    val nav = rememberNavController()
    val prefs = rememberAppPreferences()
    // Collection pauses while the lifecycle is below STARTED, so `start` can only change while the
    // host is visible.
    val session by prefs.session.collectAsStateWithLifecycle()
    val onboarded by prefs.onboarded.collectAsStateWithLifecycle()
    // The returned Boolean is dropped. An empty stack makes this a no-op.
    val back: () -> Unit = { nav.popBackStack() }
    // No session always starts at auth. A signed-in but not onboarded user starts at onboarding,
    // and everyone else starts at home.
    val start = when {
        session == null -> AuthGraph
        !onboarded -> OnboardingRoute
        else -> HomeRoute
    }

    // Host-wide defaults apply wherever a destination sets no transition of its own: a new screen
    // appears at once, the covered one fades out over 120 ms, and on back the revealed screen
    // fades in over 120 ms.
    NavHost(
        navController = nav,
        startDestination = start,
        enterTransition = { EnterTransition.None },
        exitTransition = { fadeOut(animationSpec = tween(120)) },
        popEnterTransition = { fadeIn(animationSpec = tween(120)) },
        popExitTransition = { ExitTransition.None },
    ) {
        // 会话失效：清空返回栈，回到登录入口
        composable<AuthExpired> {
            // LaunchedEffect(Unit) runs the redirect once per entry into composition, not on every
            // recomposition.
            LaunchedEffect(Unit) {
                nav.navigate(AuthGraph) {
                    // Clearing the whole stack, start destination included, leaves no screen from
                    // the expired session reachable by back. Single top avoids stacking a second
                    // AuthGraph.
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }

        navigationForceWarmWake<AuthGraph, AuthGraph> {
            graph(nav, back)
        }

        navigationForceWarmWake<OnboardingRoute, AuthGraph> {
            composable<LinkRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                // Linking replaces the whole stack with home, so back cannot reopen the link flow.
                LinkScreen(
                    onBack = back,
                    onLinked = {
                        nav.navigate(HomeRoute) { popUpTo(0) { inclusive = true } }
                    },
                )
            }
            // Picking a role pushes GiftRoute above RoleRoute, and GiftRoute's back pops down to
            // RoleRoute.
            composable<RoleRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                RoleScreen(
                    onBack = back,
                    onPicked = { nav.navigate(GiftRoute) },
                )
            }
            composable<GiftRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                GiftScreen(
                    onBack = {
                        nav.popBackStack(
                            route = RoleRoute,
                            inclusive = false,
                        )
                    },
                    onContinue = { gift ->
                        prefs.setWelcomeMinted(gift)
                        nav.navigate(OnboardingRoute) { popUpTo(0) { inclusive = true } }
                    },
                )
            }
            composable<OnboardingRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                val linked by prefs.familyLinked.collectAsStateWithLifecycle()
                val freeFriendId = "free_friend"
                val welcomeMinted by prefs.welcomeMinted.collectAsStateWithLifecycle()
                OnboardingScreen(
                    onScan = { nav.navigate(LinkRoute) },
                    onDemo = {
                        if (prefs.demoMode.value) {
                            nav.navigate(WelcomeRoute(freeFriendId))
                        } else {
                            if (!prefs.demoMode.value) prefs.markDemoSeen()
                            prefs.setDemoMode(true)
                            nav.navigate(HomeRoute) { popUpTo(0) { inclusive = true } }
                        }
                    },
                    onSignIn = { nav.navigate(PhoneRoute) },
                    onRemoteLink = { nav.navigate(RemoteLinkRoute) },
                    onRegister = {
                        nav.navigate(RegisterRoute(null)) { launchSingleTop = true }
                    },
                    // 未绑定家庭且尚未领取时才显示赠送入口
                    onPartnerGift =
                        if (!linked && !welcomeMinted) {
                            { nav.navigate(WelcomeRoute(freeFriendId)) }
                        } else {
                            null
                        },
                    onReset = { prefs.resetToUnopened(); prefs.setDemoMode(false) },
                )
            }
            composable<RemoteLinkRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                RemoteLinkScreen(onBack = back, onDone = { nav.popBackStack() })
            }
            composable<HomeRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                val guiding by remember { mutableStateOf(false) }
                Home(
                    onGift = { nav.navigate(WelcomeRoute(it)) },
                    onLinkSenior = { nav.navigate(LinkRoute) },
                    onPendingSettled = { ok, id ->
                        nav.navigate(
                            WelcomeRoute(
                                giftProductId = id,
                                bindAfterFetch = true,
                                settledOk = ok,
                            ),
                        )
                    },
                    onOpenEnvelope = null,
                    onOpenProfile = { nav.navigate(ProfileRoute) },
                    onOpenSheet = { nav.navigate(SheetRoute(it)) },
                    onOpenPlaza = { nav.navigate(PlazaRoute) },
                    onOpenCeremony = { nav.navigate(CeremonyRoute) },
                    // 未登录时撰写入口转去登录
                    onOpenCompose =
                        if (session != null) {
                            { nav.navigate(ComposeRoute) }
                        } else {
                            { nav.navigate(AuthGraph) }
                        },
                    onOpenTranscribe = { nav.navigate(TranscribeRoute) },
                    plazaPreviewMode = prefs.demoMode.collectAsStateWithLifecycle().value,
                    guiding = guiding,
                    onPartnerStateChange = { state ->
                        ruleEntry(rule("partner_show_$state"))
                    },
                    onReset = { prefs.resetToUnopened(); prefs.setDemoMode(false) },
                )
            }
            composable<ComposeRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                ComposeScreen(
                    onBack = back,
                    onOpenTranscribe = { nav.navigate(TranscribeRoute) },
                )
            }
            composable<TranscribeRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                TranscribeScreen(onBack = back)
            }
            composable<WelcomeRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                WelcomeScreen(
                    onBack = back,
                    onPicked = { nav.navigate(HomeRoute) },
                )
            }
            composable<SheetRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                SheetScreen(
                    onBack = back,
                    onGift = { giftProductId -> nav.navigate(WelcomeRoute(giftProductId)) },
                )
            }
            composable<VibeRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                VibeScreen(onBack = back)
            }
            composable<PlazaRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                PlazaScreen(onBack = back)
            }
            composable<ProfileRoute>(
                popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
            ) {
                ProfileScreen(
                    onBack = back,
                    onOpenVibe = { nav.navigate(VibeRoute) },
                )
            }
        }

        // Uses the library's default fade durations in every direction instead of the host's 120
        // ms.
        composable<CeremonyRoute>(
            enterTransition = { fadeIn() },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = { fadeOut() },
        ) {
            app.aldebex.family.ui.ceremony.CeremonyScreen(back = { nav.popBackStack() })
        }
        // Slides up on open and down on back. Its remaining transitions fall back to the host
        // defaults.
        composable<TheaterRoute>(
            enterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Up,
                    animationSpec = tween(260),
                )
            },
            popExitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Down,
                    animationSpec = tween(220),
                )
            },
        ) {
            app.aldebex.family.ui.VideoTheaterScreen(back = { nav.popBackStack() })
        }
    }
}

private fun NavGraphBuilder.graph(nav: NavHostController, back: () -> Unit) {
    composable<PhoneRoute>(
        popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
    ) { entry ->
        // 注册页通过本页的 savedStateHandle 交回手机号
        val handed by entry.savedStateHandle
            .getStateFlow("handedPhone", "")
            .collectAsStateWithLifecycle()
        PhoneScreen(
            onBack = back,
            onSent = { phone, dev, resend -> nav.navigate(OtpRoute(phone, dev, resend)) },
            onGoRegister = { phone ->
                nav.navigate(RegisterRoute(phone)) { launchSingleTop = true }
            },
            onSignedIn = { isNew ->
                nav.navigate(if (isNew) OnboardingRoute else HomeRoute) {
                    // Finishing sign-in clears the stack so back cannot return into the auth
                    // screens.
                    popUpTo(0) { inclusive = true }
                }
            },
            handedPhone = handed,
        )
    }
    composable<RegisterRoute>(
        popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
    ) {
        // Handing the phone back writes into the previous entry's savedStateHandle before popping,
        // so PhoneScreen reads it when it resumes. If the previous entry is not PhoneRoute, the
        // key lands on a screen that never reads it. If there is no previous entry, nothing is
        // stored.
        RegisterScreen(
            phone = it.toRoute<RegisterRoute>().phone,
            onBack = back,
            onBackToOnboarding = {
                nav.navigate(OnboardingRoute) { popUpTo(0) { inclusive = true } }
            },
            onSignedIn = { back() },
            onGoSignIn = { phone ->
                val entry = nav.previousBackStackEntry
                entry?.savedStateHandle?.set("handedPhone", phone)
                back()
            },
        )
    }
    composable<OtpRoute>(
        popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
    ) {
        // Typed arguments are decoded from this entry's route.
        val r = it.toRoute<OtpRoute>()
        OtpScreen(
            phone = r.phone,
            devCode = r.devCode,
            resendInSec = r.resendInSec,
            onBack = back,
            onNext = { p, c -> nav.navigate(NameRoute(p, c)) },
            onDone = { isNew ->
                nav.navigate(if (isNew) OnboardingRoute else HomeRoute) {
                    // Same reset as a phone sign-in: new users go to onboarding, returning users
                    // to home, with nothing behind them.
                    popUpTo(0) { inclusive = true }
                }
            },
        )
    }
    composable<NameRoute>(
        popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
    ) {
        val r = it.toRoute<NameRoute>()
        NameScreen(
            phone = r.phone,
            code = r.code,
            onBack = back,
            onDone = {
                nav.navigate(OnboardingRoute) { popUpTo(0) { inclusive = true } }
            },
        )
    }
    composable<AddSeniorRoute>(
        popExitTransition = { ExitTransition.KeepUntilTransitionsFinished },
    ) {
        // These arguments are positional, so their order must match AddSeniorScreen's parameters.
        // `back` fills two of the slots.
        AddSeniorScreen(
            false,
            back,
            { nav.navigate(LinkRoute()) },
            { nav.navigate(GiftRoute) },
            back,
            { id, name -> nav.navigate(LinkPendingRoute(id, name)) },
        )
    }
}
