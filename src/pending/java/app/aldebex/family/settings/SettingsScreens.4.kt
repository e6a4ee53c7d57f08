// debugLiveCard and debugDemoCard of SettingsScreens.4.kt, with the state readers only they
// use: another product's tools (discovery importer, poller, SSE, error severities), held out
// of the build.

private fun markersValue(markers: State<SyncMarkers>): SyncMarkers = markers.value

/**
 * Reading State.value during composition subscribes the calling composable, so it recomposes
 * whenever live changes.
 */
private fun liveValue(live: State<LiveState>): LiveState = live.value

private fun urlValue(url: MutableState<String>): String = url.value

/**
 * Writing through the MutableState triggers recomposition of every composable that read url.value.
 */
private fun setUrlValue(url: MutableState<String>, value: String) {
    url.value = value
}

@Composable
private fun debugLiveCard(
    url: MutableState<String>,
    c: AppContainer,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbar: androidx.compose.material3.SnackbarHostState,
    context: android.content.Context,
    live: State<app.aldebex.family.data.backend.LiveState>,
    markers: State<SyncMarkers>,
    columnScope: ColumnScope,
) {
    // The caller's ColumnScope is taken as the receiver, so these items are emitted into the
    // card's column.
    with(columnScope) {
        Text(
            text = stringResource(R.string.debug_live),
            style = MaterialTheme.typography.titleSmall,
        )
        val urlLabel = stringResource(R.string.debug_family_url)
        val onUrlChange: (String) -> Unit = { setUrlValue(url, it) }
        // The field is controlled: it shows urlValue(url), so typed text appears only because
        // onUrlChange writes each edit back into url.
        FamilyTextField(urlValue(url), onUrlChange, Modifier.fillMaxWidth(), urlLabel, null)
        val applyUrlLabel = stringResource(R.string.debug_apply_url)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The lambda is remembered on the url holder, not its string, and reads url.value when
            // clicked, so it imports whatever text the field holds at that moment.
            val onApplyUrl: () -> Unit = remember(scope, c, url, snackbar) {
                {
                    scope.launch {
                        // Both outcomes end in a snackbar. If importUrl throws an exception whose
                        // message is "timeout", the snackbar shows "Échec de l'import : timeout".
                        runCatching { c.discovery.hostImporter.importUrl(url.value) }
                            .onSuccess { snackbar.showSnackbar("Importé à ${url.value}") }
                            .onFailure { snackbar.showSnackbar("Échec de l'import : ${it.message}") }
                    }
                }
            }
            SecondaryButton(applyUrlLabel, onApplyUrl, Modifier.weight(1f), null, false)
            val markReadLabel = stringResource(R.string.debug_mark_all_read)
            val onMarkAll: () -> Unit = remember(scope, c) {
                { scope.launch { c.poller.markAllRead() } }
            }
            SecondaryButton(markReadLabel, onMarkAll, Modifier.weight(1f), null, false)
        }
        val triggerLabel = stringResource(R.string.debug_trigger_critical)
        // The title and body are fixed strings, so every tap sends the same critical event through
        // c.poller.
        val onTrigger: () -> Unit = remember(scope, c) {
            {
                scope.launch {
                    c.poller.triggerCritical(
                        title = "Déclenché depuis Réglages",
                        body = "Optimistic-UI + notification à chaud depuis l'OS.",
                    )
                }
            }
        }
        SecondaryButton(triggerLabel, onTrigger, Modifier.fillMaxWidth(), null, false)
        Spacer(Modifier.height(4.dp))
        HorizontalDivider()
        Text(
            text = stringResource(R.string.debug_live_state),
            style = MaterialTheme.typography.labelMedium,
        )
        // Each line reads the same State during one composition, so all three values come from a
        // single snapshot. A null field prints "-", so when lastSseEvent is null the line reads
        // "Last SSE event: -".
        val sseStatusLine = "SSE: ${liveValue(live).sseStatus}"
        Text(sseStatusLine, style = MaterialTheme.typography.bodySmall)
        val sseEventLine = "Last SSE event: ${liveValue(live).lastSseEvent ?: "-"}"
        Text(sseEventLine, style = MaterialTheme.typography.bodySmall)
        val peerLine = "Peer: ${liveValue(live).peerVersion ?: "-"}"
        Text(peerLine, style = MaterialTheme.typography.bodySmall)
        // formatDate runs only when a timestamp exists, and a null lastRemoteAgendaSyncAt shows
        // "-".
        val remoteSyncLine =
            "Remote agenda sync: ${markersValue(markers).lastRemoteAgendaSyncAt?.let { formatDate(it) } ?: "-"}"
        Text(remoteSyncLine, style = MaterialTheme.typography.bodySmall)
        val watermarkLine =
            "Agenda watermark: ${markersValue(markers).lastAgendaWatermark ?: "-"}"
        Text(watermarkLine, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun debugDemoCard(
    demo: DemoControls,
    scope: kotlinx.coroutines.CoroutineScope,
    c: AppContainer,
    settings: State<*>,
    columnScope: ColumnScope,
) {
    with(columnScope) {
        Text(
            text = stringResource(R.string.debug_demo),
            style = MaterialTheme.typography.titleSmall,
        )
        val seedDemoLabel = stringResource(R.string.debug_seed_demo)
        // Each demo lambda is keyed on scope and demo, and runs one DemoControls call in its own
        // launched coroutine, so taps do not wait for each other.
        val onSeed: () -> Unit = remember(scope, demo) {
            { scope.launch { demo.seed(DemoScenario.MIXED) } }
        }
        SecondaryButton(seedDemoLabel, onSeed, Modifier.fillMaxWidth(), null, false)
        val forceErrorLabel = stringResource(R.string.debug_force_error)
        val onForceError: () -> Unit = remember(scope, demo) {
            { scope.launch { demo.forceError("simulated") } }
        }
        SecondaryButton(forceErrorLabel, onForceError, Modifier.fillMaxWidth(), null, false)
        Text(
            text = stringResource(R.string.debug_trigger_transitions),
            style = MaterialTheme.typography.labelMedium,
        )
        val p3Label = stringResource(R.string.debug_mvt_p3)
        // The three transition buttons differ only in the ErrorSeverity they pass: P3, P2 or P1.
        val onP3: () -> Unit = remember(scope, demo) {
            { scope.launch { demo.triggerMovementTransitions(ErrorSeverity.P3) } }
        }
        SecondaryButton(p3Label, onP3, Modifier.fillMaxWidth(), null, false)
        val p2Label = stringResource(R.string.debug_mvt_p2)
        val onP2: () -> Unit = remember(scope, demo) {
            { scope.launch { demo.triggerMovementTransitions(ErrorSeverity.P2) } }
        }
        SecondaryButton(p2Label, onP2, Modifier.fillMaxWidth(), null, false)
        val p1Label = stringResource(R.string.debug_mvt_p1)
        val onP1: () -> Unit = remember(scope, demo) {
            { scope.launch { demo.triggerMovementTransitions(ErrorSeverity.P1) } }
        }
        SecondaryButton(p1Label, onP1, Modifier.fillMaxWidth(), null, false)
        val repairLabel = stringResource(R.string.debug_repair_peer)
        // This action goes to c.errorRepository rather than demo, so its lambda is keyed on c.
        val onRepair: () -> Unit = remember(scope, c) {
            { scope.launch { c.errorRepository.simulateRepairDeviceFailure(ErrorSeverity.P2) } }
        }
        SecondaryButton(repairLabel, onRepair, Modifier.fillMaxWidth(), null, false)
        Text(
            text = stringResource(R.string.debug_deep_link),
            style = MaterialTheme.typography.labelMedium,
        )
        // The deep link is rebuilt on every composition and only its action and errorId are
        // displayed. Nothing is dispatched from this card.
        val deepCritical = DeepLinkDispatcher.critical("debug")
        Text(
            text = "action=${deepCritical.action} id=${deepCritical.errorId}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
