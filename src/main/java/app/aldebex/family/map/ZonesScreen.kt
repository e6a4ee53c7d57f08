/*
 * Shows one senior's geofenced zones with a switch for zone alerts and a confirm-before-delete
 * flow for each zone. Zones, the senior and app settings are read as lifecycle-aware flows from
 * the app container, and a one-off refresh is requested for each seniorId. Whether location is
 * live decides if the switch is enabled, if a notice appears and if the closing explanation is
 * shown. Deleting takes two steps: the trash button stores a zone id in saveable state, which
 * opens a dialog, and confirming clears that id and launches the delete in the screen's coroutine
 * scope.
 */
package app.aldebex.family.map

import app.aldebex.family.core.Formats
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.data.settings.FamilySettings
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.ConfirmDialog
import app.aldebex.family.ui.EmptyState
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.ListRow
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalSnackbar
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.model.GrantSet
import app.aldebex.model.LocationMode
import kotlinx.coroutines.launch

/**
 * Geofenced zones and the master switch for zone alerts.
 */
@Composable
fun ZonesScreen(seniorId: String, onBack: () -> Unit) {
    val c = LocalAppContainer.current
    // The flow is remembered per seniorId, so it is rebuilt only when the id changes. Its initial
    // empty list means the empty state shows until the first emission arrives.
    val zones by remember(seniorId) { c.location.zones(seniorId) }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // While the senior is still null, the live check defaults to true. The switch therefore starts
    // enabled instead of first showing the "needs live" state.
    val senior by remember(seniorId) { c.seniors.senior(seniorId) }
        .collectAsStateWithLifecycle(initialValue = null)
    // This flow is not keyed to the senior. A default FamilySettings stands in until the stored
    // settings emit.
    val settings by c.settings.settings.collectAsStateWithLifecycle(initialValue = FamilySettings())
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val context = LocalContext.current

    // Only the id is kept, which can be saved, so a pending delete dialog survives configuration
    // changes and process recreation.
    var deletingId by rememberSaveable { mutableStateOf<String?>(null) }

    // This runs once per seniorId and restarts if the id changes. Any refreshed zones arrive
    // through the zones flow above, not through a return value.
    LaunchedEffect(seniorId) { c.location.refreshZones(seniorId) }

    // Zone alerts need live location; the reported mode wins over the granted one.
    val live = senior?.let {
        (it.status?.location?.mode ?: GrantSet(it.link.grants).locationMode()) == LocationMode.LIVE
    } ?: true

    // The zone is looked up in the current list on every recomposition. If it disappears from the
    // list, the result is null and the dialog closes even though deletingId is still set.
    val deleting = zones.find { it.id == deletingId }

    Scaffold(
        topBar = {
            FamilyTopBar(
                title = stringResource(R.string.zones_title),
                subtitle = senior?.addressAs,
                onBack = onBack,
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                FamilyCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                    // The switch shows on only when the stored setting is on and location is live.
                    // When not live it appears off and disabled, while the stored setting itself
                    // stays unchanged.
                    ListRow(
                        title = stringResource(R.string.zones_alerts),
                        subtitle = stringResource(
                            if (live) R.string.zones_alerts_body else R.string.zones_alerts_need_live,
                        ),
                        icon = AldebexIcons.location,
                        tone = if (live) Tone.INFO else Tone.NEUTRAL,
                        trailing = {
                            Switch(
                                checked = settings.notify.zones && live,
                                onCheckedChange = { on -> scope.launch { setZonesNotify(c, on) } },
                                enabled = live,
                            )
                        },
                    )
                }
            }

            // The banner names the senior by addressAs. It falls back to an empty argument while
            // the senior has not loaded.
            if (!live) {
                item {
                    NoticeBanner(
                        stringResource(R.string.zones_need_live, senior?.addressAs ?: ""),
                        tone = Tone.NEUTRAL,
                        icon = AldebexIcons.location,
                    )
                }
            }

            // The empty state is an extra item, not a replacement. The explanation text below can
            // still follow it when location is live.
            if (zones.isEmpty()) {
                item {
                    EmptyState(
                        title = stringResource(R.string.zones_empty_title),
                        body = stringResource(R.string.zones_empty_body),
                        icon = AldebexIcons.shield,
                    )
                }
            }

            // Rows are keyed by zone id so they keep their state when the list changes. Ids must
            // be unique, because LazyColumn rejects duplicate keys.
            items(zones.size, key = { zones[it].id }) { i ->
                val zone = zones[i]

                FamilyCard(modifier = Modifier.fillMaxWidth()) {
                    // The radius in metres is converted to Float before Formats.distance builds
                    // the subtitle text.
                    ListRow(
                        title = zone.name,
                        subtitle = stringResource(R.string.zones_row, Formats.distance(zone.radiusM.toFloat())),
                        icon = AldebexIcons.location,
                        tone = Tone.INFO,
                        trailing = {
                            IconButton(onClick = { deletingId = zone.id }) {
                                // The content description includes the zone name, so each row's
                                // delete button can be told apart by accessibility services.
                                Icon(
                                    AldebexIcons.delete,
                                    contentDescription = stringResource(R.string.zones_delete, zone.name),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                    )
                }
            }

            // The explanation is shown only when alerts can actually work, matching the switch's
            // enabled state.
            if (live) {
                item {
                    Text(
                        text = stringResource(R.string.zone_explain),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }

    if (deleting != null) {
        // onConfirm clears deletingId first so the dialog closes at once. The launched coroutine
        // still holds the captured zone object, plus the senior, which may be null.
        ConfirmDialog(
            title = stringResource(R.string.zones_delete, deleting.name),
            message = stringResource(R.string.zones_delete_body),
            confirmLabel = stringResource(R.string.action_delete),
            onConfirm = {
                deletingId = null
                scope.launch { deleteZone(c, seniorId, deleting, snackbar, context, senior) }
            },
            onDismiss = { deletingId = null },
            destructive = true,
        )
    }
}
