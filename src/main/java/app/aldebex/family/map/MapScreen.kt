/*
 * Renders the map screen for the selected senior. It builds a MapViewModel from the app container,
 * collects its UI state with lifecycle awareness and turns its one-shot events into snackbars.
 * Depending on that state it draws one of four things: a blank box until loading finishes, an
 * empty-state prompt when no senior is selected, the OSM map, or an explanation panel. A title
 * card and a bottom card of status and actions are layered over the map or panel. Long-pressing
 * the map or tapping the new-zone button opens a zone draft in the view model, and while that
 * draft exists a bottom sheet edits, saves or deletes it. Every user action is forwarded to
 * MapViewModel; these composables only read state.
 */
package app.aldebex.family.map

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddLocationAlt
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.initializer

import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.Geo
import app.aldebex.family.core.Problems
import app.aldebex.family.core.asString
import app.aldebex.family.core.fa
import app.aldebex.family.core.resolve
import app.aldebex.family.ui.show
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.EmptyState
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyIcons
import app.aldebex.family.ui.FamilyShapes
import app.aldebex.family.ui.IconBadge
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalFamilyDark
import app.aldebex.family.ui.LocalSnackbar
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.SecondaryButton
import app.aldebex.family.ui.SeniorAvatar
import app.aldebex.family.ui.SeniorSelector
import app.aldebex.family.ui.TonePill
import app.aldebex.family.ui.seniorAccent
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationMode

import kotlin.math.roundToInt

@Composable
fun MapScreen(onZones: (String) -> Unit, onAddSenior: () -> Unit) {
    // The container supplies the seniors, location, commands and clock dependencies; they are read
    // only when the factory first builds the view model.
    val c = LocalAppContainer.current
    // The initializer runs only when no MapViewModel exists yet for this ViewModelStoreOwner, so
    // recompositions reuse the same instance, and createSavedStateHandle lets it restore saved
    // values after process recreation.
    val vm: MapViewModel = viewModel(factory = viewModelFactory {
        initializer {
            MapViewModel(c.seniors, c.location, c.commands, c.clock, saved = createSavedStateHandle())
        }
    })
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so state
    // is not gathered for a screen that isn't visible.
    val state by vm.state.collectAsStateWithLifecycle()
    val snack = LocalSnackbar.current
    val context = LocalContext.current
    val dark = LocalFamilyDark.current
    // Keyed on vm, this collector starts once per view model instance and is cancelled when the
    // screen leaves composition. Message carries text that needs the context to resolve.
    LaunchedEffect(vm) {
        vm.events.collect { ev ->
            when (ev) {
                is MapEvent.Message -> snack.show(ev.text.resolve(context))
            }
        }
    }
    // Until the view model reports ready, only an empty full-size box is drawn and the function
    // returns, so the empty-state prompt below never appears just because data is still loading.
    if (!state.ready) {
        Box(Modifier.fillMaxSize())
        return
    }
    val s = state.selected
    // Once loading is done, a null selection shows the empty state, whose action calls
    // onAddSenior, and returns before any code that needs a senior.
    if (s == null) {
        Box(
            Modifier.fillMaxSize().statusBarsPadding(), contentAlignment = Alignment.Center,
        ) {
            EmptyState(
                icon = AldebexIcons.location,
                title = stringResource(R.string.home_empty_title),
                body = stringResource(R.string.home_empty_body),
                actionLabel = stringResource(R.string.switcher_add),
                onAction = onAddSenior,
            )
        }
        return
    }
    // addressAs wins unless it is blank; for example an addressAs of only spaces falls back to
    // displayName.
    val name = s.addressAs.ifBlank { s.displayName }
    val accent = seniorAccent(s)

    // Children stack in declaration order: the map or panel at the bottom, the title card above
    // it, and the bottom action column on top, anchored to BottomCenter.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // request.showsMap chooses between the map and NotSharedPanel; the same flag further down
        // also hides the bottom card and recenter button when no map is shown.
        if (state.request.showsMap) {
            // pinLabel is the first character of name, or empty if name is empty. draftZone
            // mirrors the open draft so its circle is drawn while editing. onPress is remembered
            // per vm to keep a stable lambda, and a press starts a zone only when
            // vm.zonesAllowed() returns true; otherwise it is ignored.
            OsmMap(
                content = MapContent(
                    fix = state.fix,
                    initial = name.take(1),
                    accent = accent,
                    trail = state.trail,
                    zones = state.zones,
                    draftZone = state.draft?.let { DraftZone(it.lat, it.lon, it.radiusM, it.name) },
                ),
                camera = state.camera,
                modifier = Modifier.fillMaxSize(),
                dark = dark,
                onPress = remember(vm) { { lat: Double, lon: Double -> if (vm.zonesAllowed()) vm.startZone(lat, lon) } },
                // A tap inside a saved zone's ring opens that zone in the sheet.
                onTap = { lat, lon -> Geo.zoneOf(LocationFix(lat, lon, at = 0), state.zones)?.let(vm::editZone) },
                contentDescription = stringResource(R.string.map_desc, name),
            )
        } else {
            // The mode is passed through so the panel can pick the SOS-only or the off wording.
            NotSharedPanel(name, state.mode)
        }

        // Title card.
        Surface(
            modifier = Modifier.statusBarsPadding().padding(12.dp).fillMaxWidth(),
            shape = FamilyShapes.card,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
            shadowElevation = 4.dp,
        ) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.map_title, name), style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.map_mode_line, Problems.locationModeLabel(state.mode).asString()),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The when is exhaustive over LiveShare. PAUSED and UNREACHABLE share the same
                // waiting-toned pill, and NOT_LIVE draws no pill at all.
                when (state.live) {
                    LiveShare.SHARING -> TonePill(
                        text = stringResource(R.string.location_mode_live),
                        tone = Tone.OK,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    LiveShare.PAUSED, LiveShare.UNREACHABLE -> TonePill(
                        text = stringResource(R.string.map_live_paused_pill),
                        tone = Tone.WAIT,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    LiveShare.NOT_LIVE -> Unit
                }
                // The selector shows every senior in state.seniors; choosing one goes to
                // vm.select, and the view model then supplies the new selection.
                SeniorSelector(
                    seniors = state.seniors,
                    selected = s,
                    onSelect = remember(vm) { { id -> vm.select(id) } },
                )
            }
        }

        if (state.request.showsMap) {
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The recenter button appears only when there is a fix to center on.
                if (state.fix != null) {
                    SmallFloatingActionButton(
                        onClick = remember(vm) { { vm.recenter() } },
                        containerColor = MaterialTheme.colorScheme.surface,
                    ) {
                        Icon(
                            Icons.Rounded.MyLocation,
                            contentDescription = stringResource(R.string.map_recenter, name),
                        )
                    }
                }
                // The lambda is keyed on both onZones and s, so after switching seniors it
                // captures the new seniorId instead of navigating to the previous senior's zones.
                BottomCard(state, name, vm, onZones = remember(onZones, s) { { onZones(s.seniorId) } })
            }
        }
    }

    // The sheet exists exactly as long as state.draft is non-null. live is true only for
    // LocationMode.LIVE, and it chooses which banner the sheet shows.
    state.draft?.let { ZoneSheet(d = it, saving = state.savingZone, vm = vm, live = state.mode == LocationMode.LIVE, name = name) }
}

@Composable
private fun BottomCard(state: MapUiState, name: String, vm: MapViewModel, onZones: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = FamilyShapes.card,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 6.dp,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // state.selected can be null here, in which case online is also passed as null.
                SeniorAvatar(name, seniorAccent(state.selected), size = 44.dp, online = state.selected?.status?.online)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    val fix = state.fix
                    if (fix != null) {
                        // A null zoneName means the fix lies in no known zone, so the outside text
                        // is shown.
                        val zone = state.zoneName
                        Text(
                            text = if (zone != null) stringResource(R.string.map_in_zone, zone)
                            else stringResource(R.string.home_loc_outside),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // listOfNotNull drops the accuracy part when accuracyM is null, so the
                        // line has either two or three pieces joined by " · ", for example clock ·
                        // relative time · accuracy.
                        val detail = listOfNotNull(
                            Formats.clock(fix.at),
                            Formats.relative(fix.at, state.now),
                            fix.accuracyM?.let { stringResource(R.string.map_accuracy, Formats.distance(it)) },
                        ).joinToString(" · ")
                        Text(
                            detail,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        Text(stringResource(R.string.map_no_fix_title), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResource(R.string.map_no_fix_body, name),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // Only booleans derived from trail and fix are passed, together with now and live, so
            // RequestStatus does not depend on the whole state.
            RequestStatus(state.request, name, state.trail.isNotEmpty(), state.fix != null, state.now, state.live)
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The label is refresh for Live, waiting for Waiting, and ask for every other
                // request state. Every label calls vm.requestUpdate, and the spinner runs while
                // refreshing or while a request is Waiting.
                PrimaryButton(
                    text = stringResource(
                        when (state.request) {
                            MapRequestState.Live -> R.string.map_refresh
                            is MapRequestState.Waiting -> R.string.map_waiting_button
                            else -> R.string.map_ask
                        },
                    ),
                    onClick = remember(vm) { { vm.requestUpdate() } },
                    modifier = Modifier.weight(1f),
                    icon = Icons.Rounded.Refresh,
                    loading = state.refreshing || state.request is MapRequestState.Waiting,
                )
                // The lambda is keyed on state so that it reads the current fix, and its null
                // check repeats the enabled flag.
                SecondaryButton(
                    text = stringResource(R.string.map_new_zone),
                    onClick = remember(state, vm) { { if (state.fix != null) vm.startZoneHere() } },
                    modifier = Modifier.weight(1f),
                    icon = Icons.Rounded.AddLocationAlt,
                    enabled = state.fix != null,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.map_long_press_hint),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The count is state.zones.size passed through fa before it is formatted into the
                // string.
                TextButton(onZones) { Text(stringResource(R.string.map_zones_count, state.zones.size.fa())) }
            }
        }
    }
}

/**
 * Explains the current state of the picture: whether they're sharing live,
 * asked and are waiting, answered, or not sharing.
 */
@Composable
private fun RequestStatus(
    request: MapRequestState,
    name: String,
    hasTrail: Boolean,
    hasFix: Boolean,
    now: Long,
    live: LiveShare = LiveShare.SHARING,
) {
    // Each branch yields a Pair of banner text and tone, which is then destructured.
    val (text, tone) = when (request) {
        // For Live, the live argument picks the wording; it defaults to SHARING when a caller
        // omits it.
        MapRequestState.Live -> when (live) {
            LiveShare.PAUSED -> stringResource(R.string.map_live_paused, name) to Tone.WAIT
            LiveShare.UNREACHABLE -> stringResource(R.string.map_live_unreachable, name) to Tone.WAIT
            else -> stringResource(
                when {
                    hasTrail -> R.string.map_live_trail_on
                    !hasFix -> R.string.map_live_no_fix
                    else -> R.string.map_live
                },
            ) to Tone.OK
        }
        MapRequestState.CanAsk -> stringResource(R.string.map_ask_explain, name) to Tone.INFO
        is MapRequestState.Waiting -> stringResource(R.string.map_waiting, name, Formats.relative(request.since, now)) to Tone.WAIT
        is MapRequestState.Answered ->
            if (hasFix) stringResource(R.string.map_answered, name, Formats.clock(request.at)) to Tone.OK
            else stringResource(R.string.map_answered_no_fix, name) to Tone.NEUTRAL
        MapRequestState.Declined -> stringResource(R.string.map_declined, name) to Tone.NEUTRAL
        MapRequestState.NoAnswer -> stringResource(R.string.map_no_answer) to Tone.NEUTRAL
        // For SosOnly and Off the function returns early, so no banner is drawn.
        MapRequestState.SosOnly, MapRequestState.Off -> return
    }
    // A polite live region announces the text when it changes.
    Box(
        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        contentAlignment = Alignment.TopStart,
    ) {
        // The banner sits inside the live-region box, so screen readers announce changes to its
        // text.
        NoticeBanner(text, tone, icon = AldebexIcons.location)
    }
}

/** The map area when nothing is shared; explains the location modes. */
@Composable
private fun NotSharedPanel(name: String, mode: LocationMode) {
    // The 96dp top padding starts the content below the title card, which is drawn over this
    // panel. The outer padding sits before verticalScroll and stays fixed, while the inner 20dp
    // padding scrolls with the content.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(top = 96.dp)
            .verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        IconBadge(FamilyIcons.locationOff, tone = Tone.NEUTRAL, size = 88.dp)
        // Only SOS_ONLY gets its own title and body; every other mode uses the off wording.
        Text(
            stringResource(
                if (mode == LocationMode.SOS_ONLY) R.string.map_sos_only_title else R.string.map_off_title,
                name,
            ),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(
                if (mode == LocationMode.SOS_ONLY) R.string.map_sos_only_body else R.string.map_off_body,
                name,
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        FamilyCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.map_modes_title), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            // All four modes are listed in this fixed order, with the current mode's pill toned
            // INFO and the rest NEUTRAL.
            listOf(
                LocationMode.OFF to R.string.map_mode_off_desc,
                LocationMode.SOS_ONLY to R.string.map_mode_sos_desc,
                LocationMode.ASK to R.string.map_mode_ask_desc,
                LocationMode.LIVE to R.string.map_mode_live_desc,
            ).forEach { (m, desc) ->
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                    TonePill(Problems.locationModeLabel(m).asString(), tone = if (m == mode) Tone.INFO else Tone.NEUTRAL)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(desc), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * These fixed labels are offered as chips in the zone sheet, and tapping one replaces the zone
 * name.
 */
private val ZoneNameSuggestions = listOf(
    "خانه", "مسجد محل", "خانهٔ دخترم", "پارک", "مطب دکتر", "بازار",
)

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ZoneSheet(d: ZoneDraft, saving: Boolean, vm: MapViewModel, live: Boolean, name: String) {
    // With skipPartiallyExpanded the sheet opens fully rather than stopping at a half-height
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The transparent scrim leaves the map undimmed behind the sheet. Any dismissal calls
    // vm.cancelZone.
    ModalBottomSheet(
        onDismissRequest = remember(vm) { { vm.cancelZone() } },
        sheetState = sheetState,
        scrimColor = Color.Transparent,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null zoneId marks a new draft, and a non-null one marks an edit of an existing
            // zone; the same test controls the delete button below.
            Text(
                stringResource(if (d.zoneId == null) R.string.zone_new_title else R.string.zone_edit_title),
                style = MaterialTheme.typography.titleLarge,
            )
            OutlinedTextField(
                value = d.name,
                onValueChange = remember(vm) { { vm.onZoneName(it) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.zone_name)) },
                singleLine = true,
                shape = MaterialTheme.shapes.large,
            )
            // A chip shows as selected only when the current name equals its label exactly.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ZoneNameSuggestions.forEach { label ->
                    FilterChip(
                        selected = d.name == label,
                        onClick = remember(vm, label) { { vm.onZoneName(label) } },
                        label = { Text(label) },
                    )
                }
            }
            Text(stringResource(R.string.zone_radius, Formats.distance(d.radiusM.toFloat())), style = MaterialTheme.typography.titleSmall)
            // The radius snaps to 10 m steps: 127.4 becomes 12.74, rounds to 13 and is sent as
            // 130, and 125 gives 12.5, which rounds up to 130. The slider keeps values within 50
            // to 2000.
            Slider(
                value = d.radiusM.toFloat(),
                onValueChange = remember(vm) { { vm.onZoneRadius(((it / 10).roundToInt() * 10)) } },
                valueRange = 50f..2000f,
            )
            // Only live sharing shows the zone explanation; otherwise the banner says zones need
            // live sharing for this senior.
            if (live) {
                NoticeBanner(stringResource(R.string.zone_explain), Tone.INFO)
            } else {
                NoticeBanner(stringResource(R.string.zones_need_live, name), Tone.NEUTRAL, icon = AldebexIcons.location)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Save is enabled only while d.valid is true, and it shows loading while the save
                // is in progress.
                PrimaryButton(
                    text = stringResource(R.string.action_save),
                    onClick = remember(vm) { { vm.saveZone() } },
                    modifier = Modifier.weight(1f),
                    enabled = d.valid,
                    loading = saving,
                )
                // Delete is offered only for existing zones, those with a zoneId.
                if (d.zoneId != null) {
                    SecondaryButton(
                        text = stringResource(R.string.action_delete),
                        onClick = remember(vm) { { vm.deleteZone() } },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
