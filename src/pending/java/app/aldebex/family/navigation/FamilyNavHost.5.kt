// Moved from FamilyNavHost.5.kt until AddSeniorScreen is in the build.
import app.aldebex.family.link.AddSeniorScreen

@Composable
internal fun addSeniorScreen(back: () -> Unit, nav: NavHostController, it: NavBackStackEntry) {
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
