// DebugScreen of SettingsScreensKt.3.kt, held out of the build with the debug pieces.
@Composable
fun DebugScreen(onBack: () -> Unit) {
    val c = LocalAppContainer.current
    // Because of the by delegation, settings, markers and live read as plain values, and each new
    // emission recomposes this function.
    val settings by c.settings.settings.collectAsStateWithLifecycle(initialValue = FamilySettings())
    val markers by c.settings.markers.collectAsStateWithLifecycle(initialValue = SyncMarkers())
    val live by c.backend.liveState.collectAsStateWithLifecycle(initialValue = LiveState.STOPPED)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val snackbar = LocalSnackbar.current
    // Re-seeded whenever the stored override changes; falls back to the configured default address.
    var urlDraft by remember(settings.baseUrlOverride) {
        // Typed edits live only in urlDraft until they are saved. A change in the stored override
        // changes the key and discards them.
        mutableStateOf(settings.baseUrlOverride ?: c.defaultBaseUrl)
    }
    // demo may be null. The safe calls below then do nothing, but the snackbar still reports a
    // start or stop.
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
                        // The tag is stored before publishLocaleChange runs, so the published
                        // change follows the saved value.
                        c.settings.setLanguageTag("fa")
                        c.publishLocaleChange()
                        snackbar.showSnackbar("Switched to Persian")
                    }
                },
            ) { Text("Switch to Persian") }
            DebugRow("Backend live state", live.toString())
            DebugRow("Session", c.backend.session.value?.toString() ?: "signed out")
            // The row appears only when the markers carry an interval; a null interval hides it.
            markers.heartbeatIntervalSec?.let {
                DebugRow("Heartbeat interval", "${it}s (server-mandated)")
            }
            // The coroutine waits on syncNow's result, and nothing is shown when it finishes.
            OutlinedButton({ scope.launch { c.syncNow().await() } }) { Text("Heartbeat") }
            DebugRow("Demo mode", if (settings.demoMode) "on" else "off")
            // The toggle uses the demoMode value read at composition. A second tap before settings
            // re-emit sends the same value again.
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
                        // The draft is stored exactly as typed, and the snackbar asks for a
                        // restart before it takes effect.
                        c.settings.setBaseUrl(urlDraft)
                        snackbar.showSnackbar("Saved — restart the app")
                    }
                },
            ) { Text("Save base URL") }
            OutlinedButton(
                onClick = {
                    urlDraft = c.defaultBaseUrl
                    scope.launch { c.settings.setBaseUrl(null) }
                },
            ) { Text("Reset to default") }
            HorizontalDivider()
            Text("Entry points", fontWeight = FontWeight.SemiBold)
            DebugRow("Patterns", c.patternsEntryUrl)
            // Each Copy button places the URL shown above it on the system clipboard.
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
    // The value is shown first, in a monospace font, with the smaller muted label beneath it.
    Column {
        Text(value, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The text is put on the system clipboard as a plain-text clip labelled family, and it replaces
 * whatever primary clip was there before.
 */
internal fun copyToClipboard(
    context: Context,
    text: String,
) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("family", text))
}
