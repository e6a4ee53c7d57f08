package app.aldebex.family.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RemoveCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.AppContainer
import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.asString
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

private fun circlesScreenLambda0(seniors: State<List<SeniorSummary>>): List<SeniorSummary> {
    return seniors.value
}

private fun circlesScreenLambda2(leavingId: MutableState<String?>): String? {
    return leavingId.value
}

internal fun circlesScreenLambda3(leavingId: MutableState<String?>, s: String?) {
    leavingId.value = s
}

/**
 * Clears leavingId, then reports the end in the background. When ended is true it also calls
 * trySelfRemoveFromFamily with s.familyMemberId; otherwise there is no backend call.
 */
private fun circlesScreenLambda7_1_0(
    scope: CoroutineScope,
    leavingId: MutableState<String?>,
    c: AppContainer,
    s: SeniorSummary,
    snackbar: SnackbarHostState,
    context: Context,
    ended: Boolean,
    name: String,
): Unit {
    // Cleared synchronously before the coroutine starts, so whatever is keyed on leavingId closes
    // at once rather than after the backend call and snackbar finish.
    circlesScreenLambda3(leavingId, null)
    scope.launch(block = {
            if (ended) {
                c.alerts.notifyRemovedFromFamily(senior = name)
                // The snackbar text depends on the self-removal result, but the
                // removed-from-family alert above has already fired on either outcome.
                snackbar.showSnackbar(
                    trySelfRemoveFromFamily(c.backend, s.familyMemberId)
                        .fold(
                            onSuccess = { context.getString(R.string.circles_removed_from_family, name) },
                            onFailure = { context.getString(R.string.circles_ended_by_death_stuck, name) },
                        ),
                )
            } else {
                c.alerts.notifyCircleEnded(senior = name)
                snackbar.showSnackbar(context.getString(R.string.circles_ended, name))
            }
        })
    return Unit
}

@Composable
internal fun GrantsList(s: SeniorSummary, dark: Boolean) {
    val g = GrantSet(s.link.grants)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every Scope entry gets a pill, including ones that are off, so the list always has the
        // same length and order.
        for (scope in Scope.entries) {
            // Each kind yields a label and an on flag. For EDIT and LOCATION, the level name
            // follows " · ", and the pill counts as on for any level other than OFF.
            val (label, on) =
                when (scope.kind) {
                    ScopeKind.TOGGLE -> Problems.scopeLabel(scope).asString() to g.isOn(scope)
                    ScopeKind.EDIT -> {
                        val lvl = g.editMode(scope)
                        (Problems.scopeLabel(scope).asString() + " · " + Problems.editModeLabel(lvl).asString()) to
                            (lvl != EditMode.OFF)
                    }
                    ScopeKind.LOCATION -> {
                        val speed = g.locationMode()
                        (Problems.scopeLabel(scope).asString() + " · " + Problems.locationModeLabel(speed).asString()) to
                            (speed != LocationMode.OFF)
                    }
                }
            // The tone and the icon both follow the on flag, so the two always agree.
            TonePill(text = label, tone = if (on) Tone.INFO else Tone.NEUTRAL, leadingIcon = if (on) AldebexIcons.check else Icons.Rounded.RemoveCircle)
        }
    }
}

@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = { FamilyTopBar(title = stringResource(R.string.settings_privacy), onBack = onBack) },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(AldebexIcons.health, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(48.dp))
            Text(stringResource(R.string.settings_privacy_blurb), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun DebugScreen(onBack: () -> Unit) {
    val c = LocalAppContainer.current
    // These initial values are shown until each flow first emits, so the rows and toggles below
    // can briefly show defaults.
    val settings by c.settings.settings.collectAsStateWithLifecycle(initialValue = FamilySettings())
    val markers by c.settings.markers.collectAsStateWithLifecycle(initialValue = SyncMarkers())
    val live by c.backend.liveState.collectAsStateWithLifecycle(initialValue = LiveState.STOPPED)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val snackbar = LocalSnackbar.current
    // Re-seeded whenever the stored override changes; falls back to the built-in backend address.
    var urlDraft by remember(settings.baseUrlOverride) {
        mutableStateOf(settings.baseUrlOverride ?: "https://backend.example")
    }
    val demo = c.demoControls
    Scaffold(
        topBar = { FamilyTopBar(title = stringResource(R.string.settings_debug), onBack = onBack) },
    ) { pad ->
        Column(
            modifier =
                Modifier
                    .padding(pad)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DebugRow("Apocalypse mode", "Fire a banner every few seconds, use force")
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // demoControls may be null, in which case the call is skipped but the
                        // snackbar still shows.
                        demo?.startApocalypse()
                        snackbar.showSnackbar("Apocalypse started")
                    }
                },
            ) { Text("Start apocalypse") }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        demo?.stopApocalypse()
                        snackbar.showSnackbar("Apocalypse stopped")
                    }
                },
            ) { Text("Stop apocalypse") }
            DebugRow("UI Language", settings.languageTag ?: "System")
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The tag is stored before the locale change is published.
                        c.settings.setLanguageTag("fa")
                        c.publishLocaleChange()
                        snackbar.showSnackbar("Switched to Persian")
                    }
                },
            ) { Text("Switch to Persian") }
            DebugRow("Backend live state", live.toString())
            DebugRow("Session", c.backend.session.value?.toString() ?: "signed out")
            // The row appears only when the markers carry an interval. Null hides it entirely.
            markers.heartbeatIntervalSec?.let {
                DebugRow("Heartbeat interval", "${it}s (server-mandated)")
            }
            // Suspends until the sync completes, inside this screen's scope.
            OutlinedButton({ scope.launch { c.syncNow().await() } }) { Text("Heartbeat") }
            DebugRow("Demo mode", if (settings.demoMode) "on" else "off")
            // Flips the value currently collected. Before the first emission, that is the default
            // FamilySettings' demoMode.
            OutlinedButton({ scope.launch { c.setDemoMode(!settings.demoMode) } }) {
                Text(if (settings.demoMode) "Exit demo" else "Enter demo (backend-free)")
            }
            HorizontalDivider()
            Text("Notifications", fontWeight = FontWeight.SemiBold)
            DebugRow("Drop the same 4 alerts the senior gets", "Redaction is identical")
            OutlinedButton(
                onClick = {
                    scope.launch { c.alerts.previewAll(); snackbar.showSnackbar("Fired the preview set") }
                },
            ) { Text("Preview all alerts") }
            HorizontalDivider()
            Text(stringResource(R.string.settings_base_url), fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = urlDraft,
                onValueChange = { urlDraft = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(R.string.settings_base_url)) },
            )
            Text(
                "Default: production, unless you're reading this in a debug build, where it's local.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The draft is stored exactly as typed, with no trimming or format check.
                        // The snackbar asks for a restart before the new address is used.
                        c.settings.setBaseUrl(urlDraft)
                        snackbar.showSnackbar("Saved — restart the app")
                    }
                },
            ) { Text("Save base URL") }
            // The draft updates immediately, without waiting for the write. Storing null clears
            // the override instead of saving the current default as one.
            OutlinedButton(
                onClick = {
                    urlDraft = c.defaultBaseUrl
                    scope.launch { c.settings.setBaseUrl(null) }
                },
            ) { Text("Reset to default") }
            HorizontalDivider()
            Text("Entry points", fontWeight = FontWeight.SemiBold)
            DebugRow("Patterns", c.patternsEntryUrl)
            OutlinedButton(onClick = { copyToClipboard(context, c.patternsEntryUrl) }) {
                Text("Copy")
            }
            DebugRow("Visit history", c.visitHistoryEntryUrl)
            OutlinedButton(onClick = { copyToClipboard(context, c.visitHistoryEntryUrl) }) {
                Text("Copy")
            }
        }
    }
}

@Composable
private fun DebugRow(
    label: String,
    value: String,
) {
    Column {
        // The value goes on top in monospace, with the label under it in a smaller, muted style.
        Text(value, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

internal fun copyToClipboard(
    context: Context,
    text: String,
) {
    // The cast relies on CLIPBOARD_SERVICE returning a ClipboardManager.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // This replaces whatever is on the primary clip. "family" is only the clip's label, not its
    // content.
    cm.setPrimaryClip(ClipData.newPlainText("family", text))
}
