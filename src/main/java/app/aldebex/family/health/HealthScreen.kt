/*
 * Shows the device health of one senior, built from the view model's state. The view model is
 * keyed per senior and created from the app container's `health` and `seniors`. The screen shows
 * one of four things: a hidden-scope notice, a loading list, an empty state, or a scrolling list.
 * The list holds a headline card, the setup checks split into attention and quiet groups, facts
 * from the last heartbeat, and a closing note. `HealthViewModel.ordered` gives the order of the
 * checks, and this screen only splits and counts them. `CheckRow`, `checkTitle` and `checkTip`
 * turn each `SetupCheck` into cards and string resources.
 */
package app.aldebex.family.health

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Battery5Bar
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.asString
import app.aldebex.family.core.fa
import app.aldebex.family.core.faDigits
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.EmptyState
import app.aldebex.family.ui.Eyebrow
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.IconBadge
import app.aldebex.family.ui.ListRow
import app.aldebex.family.ui.LoadingList
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.TonePill
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.model.CheckState
import app.aldebex.model.NetworkType
import app.aldebex.model.SetupCheck

/**
 * Device health for one senior: the setup checks and the facts from the last heartbeat.
 */
@Composable
fun HealthScreen(seniorId: String, onBack: () -> Unit) {
    val c = LocalAppContainer.current
    // The key includes `seniorId`, so each senior gets a separate view model instance in the same
    // store. Opening another senior therefore never shows the previous senior's state.
    val vm: HealthViewModel = viewModel(
        key = "health-$seniorId",
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                HealthViewModel(seniorId, c.health, c.seniors)
            }
        },
    )
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, so a
    // screen in the background does not keep collecting state.
    val state by vm.state.collectAsStateWithLifecycle()
    // `name` is empty until the senior has loaded. Every subtitle and formatted string below uses
    // it, so they render with an empty name during that time.
    val name = state.senior?.addressAs.orEmpty()
    // `now` is read once per recomposition, so the heartbeat and last-sync relative times share
    // one reference point. They only move forward when the screen recomposes.
    val now = System.currentTimeMillis()

    Scaffold(
        topBar = { FamilyTopBar(stringResource(R.string.health_title), subtitle = name, onBack = onBack) },
    ) { inner ->
        PullToRefreshBox(state.refreshing, vm::refresh, Modifier.fillMaxSize().padding(inner)) {
            // The order of these branches decides what wins. The permission check comes first, so
            // a hidden senior never shows a loading list or data. Loading is tested before `health
            // == null`, so the empty state is not shown during the first load.
            when {
                !state.allowed -> EmptyState(
                    AldebexIcons.shield, stringResource(R.string.care_hidden_title),
                    stringResource(R.string.mode_off_banner, name, stringResource(R.string.scope_status_view)),
                )

                state.loading -> LoadingList()
                // If there is an error, its message replaces the default body, which names the
                // senior.
                state.health == null -> EmptyState(
                    AldebexIcons.alert,
                    stringResource(R.string.health_none_title),
                    state.error?.asString() ?: stringResource(R.string.health_none_body, name),
                )

                else -> {
                    // The earlier branch already ruled out null. The `!!` is needed because a
                    // smart cast cannot pass through the delegated `state` property.
                    val h = state.health!!
                    val hb = h.lastHeartbeat
                    val checks = HealthViewModel.ordered(h)
                    // This counts pairs of (check, state) whose state is MISSING or DEGRADED. For
                    // example, [MISSING, DEGRADED, OK, NOT_NEEDED] gives 2.
                    val needsAttention = checks.count { (_, s) ->
                        s == CheckState.MISSING || s == CheckState.DEGRADED
                    }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // In this branch an error does not hide the last known health. It appears
                        // as a WAIT banner at the top of the list, above the data.
                        state.error?.let {
                            item { NoticeBanner(it.asString(), tone = Tone.WAIT, icon = AldebexIcons.alert) }
                        }

                        item {
                            // Headline: how many checks need attention and when the last heartbeat came.
                            FamilyCard(Modifier.fillMaxWidth()) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The badge is OK only when no check needs attention. One
                                    // MISSING or DEGRADED check turns it to WAIT.
                                    IconBadge(
                                        AldebexIcons.shield,
                                        if (needsAttention == 0) Tone.OK else Tone.WAIT,
                                        size = 56.dp,
                                    )
                                    Spacer(Modifier.width(14.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            if (needsAttention == 0) stringResource(R.string.health_all_ok)
                                            else stringResource(R.string.health_attention, needsAttention.fa()),
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                        // The time is relative from the heartbeat's `at` to `now`.
                                        // With no heartbeat at all, a fixed "no heartbeat" line is
                                        // shown instead.
                                        Text(
                                            hb?.let { stringResource(R.string.health_heartbeat, Formats.relative(it.at, now)) }
                                                ?: stringResource(R.string.health_no_heartbeat),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                    // The online pill comes from `h.online`, not from the
                                    // heartbeat, so it can show even when `hb` is null.
                                    TonePill(
                                        if (h.online) stringResource(R.string.home_online)
                                        else stringResource(R.string.health_offline),
                                        tone = if (h.online) Tone.OK else Tone.NEUTRAL,
                                    )
                                }
                            }
                        }

                        // ── setup checks ──
                        val attention = checks.filter { (_, s) -> s == CheckState.MISSING || s == CheckState.DEGRADED }
                        // Subtracting a set keeps the remaining checks in their original order, so
                        // the two groups split the list without overlap. For example, [A MISSING,
                        // B OK, C NOT_NEEDED] gives attention [A] and quiet [B, C].
                        val quiet = checks - attention.toSet()
                        // With no checks at all, neither the section header nor any check card is
                        // emitted.
                        if (checks.isNotEmpty()) {
                            item { Eyebrow(stringResource(R.string.health_checklist)) }
                            // Keying by the enum name gives each row a stable identity, so the
                            // `open` state a `CheckRow` remembers stays with its check. LazyColumn
                            // keys must be unique, so each `SetupCheck` can appear only once in
                            // `attention`.
                            items(attention, key = { it.first.name }) { (check, state) ->
                                CheckRow(check, state)
                            }
                            if (quiet.isNotEmpty()) {
                                // Things that are fine, kept together in one card.
                                item {
                                    // `quiet` holds only OK and NOT_NEEDED checks. Any state other
                                    // than OK therefore gets the clock icon and the not-needed
                                    // pill.
                                    FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                                        quiet.forEach { (check, state) ->
                                            ListRow(
                                                title = stringResource(checkTitle(check)),
                                                icon = if (state == CheckState.OK) AldebexIcons.check else AldebexIcons.clock,
                                                tone = if (state == CheckState.OK) Tone.OK else Tone.NEUTRAL,
                                                trailing = {
                                                    TonePill(
                                                        if (state == CheckState.OK) stringResource(R.string.check_ok)
                                                        else stringResource(R.string.check_not_needed),
                                                        tone = if (state == CheckState.OK) Tone.OK else Tone.NEUTRAL,
                                                    )
                                                },
                                                divider = false,
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // ── device facts from the last heartbeat ──
                        if (hb != null) {
                            // The section header reuses the screen's title string.
                            item { Eyebrow(stringResource(R.string.health_title)) }
                            item {
                                FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                                    // The battery is marked WAIT only when it is at or below 15
                                    // and not charging. For example, 15 unplugged gives WAIT, 15
                                    // charging gives OK, and 16 gives OK.
                                    ListRow(
                                        title = stringResource(
                                            if (hb.charging) R.string.home_battery_charging else R.string.home_battery,
                                            hb.battery.fa(),
                                        ),
                                        icon = Icons.Rounded.Battery5Bar,
                                        tone = if (hb.battery <= 15 && !hb.charging) Tone.WAIT else Tone.OK,
                                        divider = false,
                                    )
                                    ListRow(
                                        title = stringResource(
                                            when (hb.network) {
                                                NetworkType.WIFI -> R.string.health_net_wifi
                                                NetworkType.CELLULAR -> R.string.health_net_cell
                                                NetworkType.NONE -> R.string.health_net_none
                                                else -> R.string.health_net_other
                                            },
                                        ),
                                        icon = Icons.Rounded.Wifi,
                                        divider = false,
                                    )
                                    // Both version strings have their digits converted by
                                    // `faDigits`. A null `osVersion` leaves the row without a
                                    // subtitle.
                                    ListRow(
                                        title = stringResource(R.string.health_app_version, hb.appVersion.faDigits()),
                                        subtitle = hb.osVersion?.faDigits(),
                                        icon = Icons.Rounded.PhoneAndroid,
                                        divider = false,
                                    )
                                    // The last sync time comes from `h.lastSyncAt`, not from the
                                    // heartbeat. When it is null, an em dash is shown instead of a
                                    // relative time.
                                    ListRow(
                                        title = stringResource(
                                            R.string.health_last_sync,
                                            h.lastSyncAt?.let { Formats.relative(it, now) } ?: "\u2014",
                                        ),
                                        subtitle = if (hb.pendingOutbox > 0) {
                                            stringResource(R.string.health_outbox, hb.pendingOutbox.fa())
                                        } else stringResource(R.string.health_outbox_empty),
                                        icon = Icons.Rounded.CloudSync,
                                        divider = false,
                                    )
                                    // Active location sharing is shown with the WAIT tone, which
                                    // sets it apart from the other neutral facts.
                                    ListRow(
                                        title = stringResource(
                                            if (hb.locationSharingActive) R.string.health_live_on
                                            else R.string.health_live_off,
                                        ),
                                        icon = AldebexIcons.location,
                                        tone = if (hb.locationSharingActive) Tone.WAIT else Tone.NEUTRAL,
                                        divider = false,
                                    )
                                }
                            }
                        }

                        // Closing note about this screen, addressed with the senior's name.
                        item {
                            // This note is always the last item. It still renders when `name` is
                            // empty.
                            NoticeBanner(stringResource(R.string.health_note, name), tone = Tone.INFO)
                        }
                    }
                }
            }
        }
    }
}

/** One setup check; tapping the card toggles its tip. */
@Composable
private fun CheckRow(check: SetupCheck, state: CheckState) {
    // Only MISSING rows start expanded. `remember` has no key, so a later state change for the
    // same check keeps whatever the user last toggled. Because the item key is the check's name,
    // that choice also survives reordering.
    var open by remember { mutableStateOf(state == CheckState.MISSING) }
    // Every `when` over `CheckState` in this function is exhaustive with no `else`. Adding a new
    // state value fails compilation here until it is mapped.
    val tone = when (state) {
        CheckState.OK -> Tone.OK
        CheckState.MISSING, CheckState.DEGRADED -> Tone.WAIT
        CheckState.NOT_NEEDED -> Tone.NEUTRAL
    }
    // A tap always flips `open`. For OK and NOT_NEEDED rows this has no visible effect, because
    // the tip stays hidden in those states.
    FamilyCard(Modifier.fillMaxWidth().clickable { open = !open }, contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                when (state) {
                    CheckState.OK -> AldebexIcons.check
                    CheckState.MISSING -> AldebexIcons.alert
                    CheckState.DEGRADED -> AldebexIcons.alert
                    CheckState.NOT_NEEDED -> AldebexIcons.clock
                },
                tone,
                size = 36.dp,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(checkTitle(check)),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            TonePill(
                when (state) {
                    CheckState.OK -> stringResource(R.string.check_ok)
                    CheckState.MISSING -> stringResource(R.string.check_missing)
                    CheckState.DEGRADED -> stringResource(R.string.check_degraded)
                    CheckState.NOT_NEEDED -> stringResource(R.string.check_not_needed)
                },
                tone = tone,
            )
        }
        // The tip appears only when the row is open and the state is MISSING or DEGRADED. Showing
        // and hiding it is animated.
        AnimatedVisibility(open && state != CheckState.OK && state != CheckState.NOT_NEEDED) {
            Text(
                stringResource(checkTip(check)),
                Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// String resources for each setup check's title and tip.
fun checkTitle(c: SetupCheck): Int = when (c) {
    // `checkTitle` is used both by `CheckRow` and by the quiet group's rows. It has no `else`, so
    // every new `SetupCheck` needs an entry here before the code compiles.
    SetupCheck.HOME_ROLE -> R.string.check_home_role
    SetupCheck.NOTIFICATIONS -> R.string.check_notifications
    SetupCheck.EXACT_ALARMS -> R.string.check_exact_alarms
    SetupCheck.FULL_SCREEN_INTENT -> R.string.check_full_screen
    SetupCheck.CALL_PHONE -> R.string.check_call
    SetupCheck.MICROPHONE -> R.string.check_mic
    SetupCheck.CAMERA -> R.string.check_camera
    SetupCheck.LOCATION -> R.string.check_location
    SetupCheck.BACKGROUND_LOCATION -> R.string.check_background_location
    SetupCheck.BATTERY_OPTIMIZATION -> R.string.check_battery
}

/**
 * `checkTip` is only read for open rows that are MISSING or DEGRADED. Like `checkTitle`, it must
 * cover every `SetupCheck` value.
 */
fun checkTip(c: SetupCheck): Int = when (c) {
    SetupCheck.HOME_ROLE -> R.string.tip_home_role
    SetupCheck.NOTIFICATIONS -> R.string.tip_notifications
    SetupCheck.EXACT_ALARMS -> R.string.tip_exact_alarms
    SetupCheck.FULL_SCREEN_INTENT -> R.string.tip_full_screen
    SetupCheck.CALL_PHONE -> R.string.tip_call
    SetupCheck.MICROPHONE -> R.string.tip_mic
    SetupCheck.CAMERA -> R.string.tip_camera
    SetupCheck.LOCATION -> R.string.tip_location
    SetupCheck.BACKGROUND_LOCATION -> R.string.tip_background_location
    SetupCheck.BATTERY_OPTIMIZATION -> R.string.tip_battery
}
