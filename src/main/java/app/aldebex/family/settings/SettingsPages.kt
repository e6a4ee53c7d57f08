/*
 * Holds helpers for the family settings pages. There are thin read and write wrappers around
 * Compose state and an action that leaves a circle in a coroutine and reports the result in a
 * snackbar. A pill list shows one pill per grant scope, and two screens are built on Scaffold. The
 * debug screen gathers settings, sync markers and backend live state as lifecycle-aware state,
 * then seeds an editable base-URL draft. It hands all of that to debugScreenContent, which draws
 * the body inside the scaffold padding.
 */
package app.aldebex.family.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RemoveCircle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.AppContainer
import app.aldebex.family.BuildConfig
import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.asString
import app.aldebex.family.core.resolve
import app.aldebex.network.ApiResult
import app.aldebex.family.data.backend.LiveState
import app.aldebex.family.data.settings.FamilySettings
import app.aldebex.family.data.settings.SyncMarkers
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.TonePill
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalSnackbar
import app.aldebex.model.EditMode
import app.aldebex.model.GrantSet
import app.aldebex.model.LocationMode
import app.aldebex.model.Scope
import app.aldebex.model.ScopeKind
import app.aldebex.model.SeniorSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns the current snapshot of the seniors state. When called during composition, this read
 * subscribes the caller to later changes.
 */
private fun seniorsOf(seniors: State<List<SeniorSummary>>): List<SeniorSummary> {
    return seniors.value
}

private fun leavingIdOf(leavingId: MutableState<String?>): String? {
    return leavingId.value
}

/**
 * Writing the state makes any composition that reads leavingId recompose with the new id, or with
 * null.
 */
internal fun setLeavingId(leavingId: MutableState<String?>, s: String?) {
    leavingId.value = s
}

/**
 * Clears leavingId, then leaves the circle (or clears an ended one) in the background and says
 * how it went.
 */
internal fun circlesScreenLeave(
    scope: CoroutineScope,
    leavingId: MutableState<String?>,
    c: AppContainer,
    s: SeniorSummary,
    snackbar: SnackbarHostState,
    context: Context,
    ended: Boolean,
    name: String,
): Unit {
    // The id is cleared before the launch, so readers of leavingId see null at once rather than
    // after the network call returns.
    setLeavingId(leavingId, null)
    // On success the message depends on ended: circles_cleared for an ended circle and
    // circles_left otherwise. Any other ApiResult becomes text through Problems.text with the
    // circle name and is resolved against context. The work runs in scope, so it stops if that
    // scope is cancelled first.
    scope.launch(block = {
            val r = c.seniors.leave(s.link)
            snackbar.showSnackbar(
                if (r is ApiResult.Success) context.getString(if (ended) R.string.circles_cleared else R.string.circles_left)
                else Problems.text(r, name).resolve(context),
            )
        })
    return Unit
}

@Composable
internal fun GrantsList(s: SeniorSummary, dark: Boolean) {
    // GrantSet wraps the link's raw grants, and every pill below queries it for its on state.
    val g = GrantSet(s.link.grants)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // There is one pill per Scope entry, in enum order. The when is used as a value, so it
        // must cover every ScopeKind.
        for (scope in Scope.entries) {
            val (label, on) =
                when (scope.kind) {
                    ScopeKind.TOGGLE -> Problems.scopeLabel(scope).asString() to g.isOn(scope)
                    ScopeKind.EDIT -> {
                        // Edit scopes show their level after a dot, as in label · level, and any
                        // level other than OFF counts as on.
                        val lvl = g.editMode(scope)
                        (Problems.scopeLabel(scope).asString() + " · " + Problems.editModeLabel(lvl).asString()) to
                            (lvl != EditMode.OFF)
                    }
                    ScopeKind.LOCATION -> {
                        // Location scopes show their mode the same way, and any mode other than
                        // OFF counts as on.
                        val speed = g.locationMode()
                        (Problems.scopeLabel(scope).asString() + " · " + Problems.locationModeLabel(speed).asString()) to
                            (speed != LocationMode.OFF)
                    }
                }
            // Scopes that are on get the INFO tone and a check icon, while scopes that are off get
            // NEUTRAL and the remove icon.
            TonePill(text = label, tone = if (on) Tone.INFO else Tone.NEUTRAL, icon = if (on) AldebexIcons.check else Icons.Rounded.RemoveCircle)
        }
    }
}

@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    // The page body is SettingsSingletons.privacyPage, passed directly as the content lambda, so
    // it receives the scaffold's inner padding.
    Scaffold(
        topBar = { FamilyTopBar(title = stringResource(R.string.settings_privacy), onBack = onBack) },
        content = SettingsSingletons.privacyPage,
    )
}

@Composable
fun DebugScreen(onBack: () -> Unit) {
    val c = LocalAppContainer.current
    // Until the first emission the defaults are shown, and collection pauses while the lifecycle
    // is below STARTED.
    val settings = c.settings.settings.collectAsStateWithLifecycle(initialValue = FamilySettings())
    val markers = c.settings.markers.collectAsStateWithLifecycle(initialValue = SyncMarkers())
    val live = c.backend.liveState.collectAsStateWithLifecycle(initialValue = LiveState.STOPPED)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val snackbar = LocalSnackbar.current
    // Re-seeded whenever the stored override changes; falls back to the built-in backend address.
    val url = remember(settings.value.baseUrlOverride) {
        mutableStateOf(settings.value.baseUrlOverride ?: BuildConfig.API_BASE_URL)
    }
    // The body is drawn by debugScreenContent from the state, scope, snackbar and demo controls
    // gathered here, inside pad.
    Scaffold(
        topBar = { FamilyTopBar(title = stringResource(R.string.settings_debug), onBack = onBack) },
    ) { pad ->
        debugScreenContent(url, c, scope, snackbar, context, live, markers, c.demoControls, settings, pad)
    }
}
