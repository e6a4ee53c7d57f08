/*
 * Renders one SOS alert from SosViewModel state and sends user actions back: acknowledge goes to
 * vm.ack, picking an outcome goes to vm.resolve, and calling runs dialSosPhone in a coroutine with
 * onAskPhone and the context. The state's resolved flag splits the screen into two modes: while
 * active it shows the acknowledge, call and resolve controls, and once resolved it shows the
 * outcome and a close button. A local saveable flag opens the outcome bottom sheet, and the sheet
 * clears that flag before resolving. SosPulse wraps the avatar and draws its ring only while the
 * alert is active.
 */
package app.aldebex.family.sos

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.family.R
import app.aldebex.family.core.asString
import app.aldebex.family.core.Formats
import app.aldebex.family.map.CameraTarget
import app.aldebex.family.map.MapContent
import app.aldebex.family.map.OsmMap
import app.aldebex.family.timeline.EventPresenter
import app.aldebex.family.ui.FamilyShapes
import app.aldebex.family.ui.SeniorAvatar
import app.aldebex.family.ui.motionAllowed
import app.aldebex.family.ui.seniorAccent
import app.aldebex.family.ui.sosRed
import app.aldebex.family.ui.sosRedDeep
import app.aldebex.model.SosOutcome
import app.aldebex.model.SosTrigger
import kotlinx.coroutines.launch

/**
 * Full-screen SOS alert for a family member: acknowledge it, call the senior,
 * see where the senior is, and pick an outcome to resolve it. Once resolved,
 * the screen shows the outcome and a close button instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SosScreen(
    vm: SosViewModel,
    onClose: () -> Unit,
    onAskPhone: () -> Unit,
) {
    // Each new state emitted by the view model recomposes the whole screen. Collection pauses
    // while the lifecycle is below STARTED, so updates that arrive in the background show up on
    // return.
    val state by vm.state.collectAsStateWithLifecycle()
    // Used both for the external maps intent and as the context passed to dialSosPhone.
    val ctx = LocalContext.current
    // Tied to this composition, so a call flow launched from the call button is cancelled if the
    // screen leaves composition mid-flow.
    val scope = rememberCoroutineScope()
    // Saveable, so an open outcome sheet stays open across configuration changes and process
    // recreation.
    var showOutcomes by rememberSaveable { mutableStateOf(false) }

    // The alert itself may be null. Every read of it below uses a safe call, so the title, avatar
    // and a no-location row still render without it.
    val sos = state.sos
    // Red while active, dark once resolved.
    val backdrop = if (state.resolved) {
        Brush.verticalGradient(listOf(AldebexColors.surmeh800, AldebexColors.surmeh900))
    } else {
        Brush.verticalGradient(listOf(sosRed, sosRedDeep))
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(backdrop),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Top bar: close button and a status pill.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same onClose callback as the close button shown once the alert is resolved.
                IconButton(onClick = onClose) {
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = stringResource(R.string.action_close),
                        tint = Color.White,
                    )
                }
                // Takes all leftover width, which pushes the status pill to the trailing edge.
                Spacer(Modifier.weight(1f))
                Surface(
                    shape = CircleShape,
                    color = Color.White.copy(alpha = 0.18f),
                ) {
                    // The badge text switches with the resolved flag, just as the backdrop
                    // gradient does.
                    Text(
                        stringResource(if (state.resolved) R.string.sos_badge_resolved else R.string.sos_badge_now),
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Pulsing avatar while the alert is active; the ring is left out
            // when motion is not allowed.
            SosPulse(active = !state.resolved) {
                // A blank name falls back to a single placeholder character, so the avatar never
                // renders empty.
                SeniorAvatar(
                    name = state.name.ifBlank { "؟" },
                    accent = seniorAccent(state.senior),
                    size = 96.dp,
                )
            }

            // Title, then how and when the alert was raised.
            Text(
                text = if (state.resolved) {
                    stringResource(R.string.sos_resolved_title, state.name)
                } else {
                    stringResource(R.string.sos_title, state.name)
                },
                modifier = Modifier.semantics {
                    // Marked as a heading for screen-reader navigation. The assertive live region
                    // makes a change of this text, such as the switch to the resolved title, be
                    // announced right away.
                    heading()
                    liveRegion = LiveRegionMode.Assertive
                },
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Black),
            )
            // Shown only when an alert is present. Only SosTrigger.VOICE gets the voice label, and
            // any other trigger value gets the button label.
            sos?.let { active ->
                val trigger = stringResource(
                    if (active.trigger == SosTrigger.VOICE) R.string.sos_trigger_voice
                    else R.string.sos_trigger_button,
                )
                // Three arguments: the clock time raised, the trigger label and the age relative
                // to state.now. The age only changes when the view model emits a new now, not on
                // its own.
                Text(
                    stringResource(
                        R.string.sos_when,
                        Formats.clock(active.raisedAt),
                        trigger,
                        Formats.relative(active.raisedAt, state.now),
                    ),
                    color = Color.White.copy(alpha = 0.9f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // Map of the alert's location fix, with zone, accuracy and age.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = FamilyShapes.card,
                color = Color.White,
            ) {
                Column {
                    // The map and route button depend only on the alert's own location fix, not on
                    // the senior's live status.
                    val fix = sos?.location
                    if (fix != null) {
                        // The marker label is name.take(1), the first character of the name, or
                        // empty for an empty name.
                        OsmMap(
                            content = MapContent(fix, state.name.take(1), seniorAccent(state.senior)),
                            camera = CameraTarget(fix.lat, fix.lon, 16.5, 1),
                            modifier = Modifier.fillMaxWidth().height(190.dp),
                            interactive = false,
                            contentDescription = stringResource(R.string.sos_map_desc, state.name),
                        )
                        // The zone name comes from the senior's current status, not from the fix.
                        // If there is no senior, status, location or zone name, the generic point
                        // label is used.
                        val where = state.senior?.status?.location
                        val zone = where?.zoneName ?: stringResource(R.string.sos_location_point)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White)
                                .padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                AldebexIcons.location,
                                contentDescription = null,
                                tint = sosRed,
                            )
                            Spacer(Modifier.width(8.dp))
                            // A null accuracy is formatted as 0f. The age is measured from the
                            // fix's own timestamp against state.now, not from when the alert was
                            // raised.
                            Text(
                                stringResource(
                                    R.string.sos_location_line,
                                    zone,
                                    Formats.distance(fix.accuracyM ?: 0f),
                                    Formats.relative(fix.at, state.now),
                                ),
                                modifier = Modifier.weight(1f),
                                color = AldebexColors.ink,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Opens the location in an external maps app.
                            TextButton(
                                onClick = {
                                    val label = Uri.encode(state.name)
                                    runCatching {
                                        // Builds a geo URI with the coordinates twice, once as the
                                        // center and once in the query with the label in
                                        // parentheses. The name is percent-encoded, so "Ali Reza"
                                        // becomes "Ali%20Reza", giving
                                        // geo:35.7,51.4?q=35.7,51.4(Ali%20Reza). runCatching
                                        // absorbs the exception thrown when no app handles the
                                        // intent, so a tap then does nothing.
                                        ctx.startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(
                                                    "geo:${fix.lat},${fix.lon}" +
                                                        "?q=${fix.lat},${fix.lon}(" +
                                                        label + ")",
                                                ),
                                            ),
                                        )
                                    }
                                },
                            ) {
                                Text(
                                    stringResource(R.string.sos_route),
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    } else {
                        // Without a fix, the text depends on mode: a resolved alert gets the
                        // location-gone text, and an active one gets the no-location text naming
                        // the senior.
                        Row(
                            modifier = Modifier
                                .padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(AldebexIcons.location, contentDescription = null, tint = AldebexColors.ink2)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                if (state.resolved) stringResource(R.string.sos_location_gone)
                                else stringResource(R.string.sos_no_location, state.name),
                                color = AldebexColors.ink2,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }

            // Everything up to the else belongs to the active mode: acknowledge, the queued note,
            // call and the acknowledged note.
            if (!state.resolved) {
                // Queued counts only until this member's acknowledgement is confirmed. With
                // ackQueued=true and ackedByMe=false, queued is true. Once ackedByMe turns true,
                // queued is false even if ackQueued stays set, so the queued note hides and the
                // acknowledged note shows.
                val queued = state.ackQueued && !state.ackedByMe

                // Acknowledge; disabled once acknowledged, while sending, or
                // while the acknowledgement is queued.
                Button(
                    onClick = vm::ack,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp),
                    enabled = !state.ackedByMe && !state.acking && !queued,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = sosRedDeep,
                        disabledContainerColor = if (queued) AldebexColors.zaferan100 else AldebexColors.pesteh100,
                        disabledContentColor = if (queued) AldebexColors.zaferan700 else AldebexColors.pesteh800,
                    ),
                ) {
                    // While sending, a spinner replaces the icon. The label below still comes from
                    // the when, which gives the plain acknowledge text unless acked or queued.
                    if (state.acking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp,
                            color = sosRedDeep,
                        )
                    } else {
                        // ackedByMe is tested first. Queued already excludes ackedByMe, so at most
                        // one of the first two branches can match.
                        Icon(
                            when {
                                state.ackedByMe -> Icons.Rounded.CheckCircle
                                queued -> AldebexIcons.clock
                                else -> Icons.AutoMirrored.Rounded.DirectionsRun
                            },
                            contentDescription = null,
                        )
                    }
                    // The spacer and label sit beside either the spinner or the icon, so the
                    // button keeps the same layout in every sub-state.
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(
                            when {
                                state.ackedByMe -> R.string.sos_acked_me
                                queued -> R.string.sos_ack_queued
                                else -> R.string.sos_ack_button
                            },
                        ),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Black),
                        textAlign = TextAlign.Center,
                    )
                }

                // Animates in and out as queued flips. The polite live region lets screen readers
                // announce the note without interrupting.
                AnimatedVisibility(visible = queued) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = FamilyShapes.inner,
                        color = Color.White.copy(alpha = 0.16f),
                    ) {
                        Text(
                            stringResource(R.string.sos_ack_queued_note, state.name),
                            modifier = Modifier
                                .padding(12.dp)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // Call the senior.
                OutlinedButton(
                    onClick = { scope.launch { dialSosPhone(vm, onAskPhone, ctx) } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                    shape = CircleShape,
                    border = BorderStroke(2.dp, Color.White),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) {
                    // The call button is shown only in the active mode. Its tap launches
                    // dialSosPhone in the composition scope rather than calling it directly.
                    Icon(AldebexIcons.call, contentDescription = null)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.sos_call, state.name),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }

                // Confirmation once this member has acknowledged.
                AnimatedVisibility(visible = state.ackedByMe) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = FamilyShapes.inner,
                        color = Color.White.copy(alpha = 0.16f),
                    ) {
                        // A null current member gives an empty display name in this text rather
                        // than skipping the note.
                        Text(
                            stringResource(R.string.sos_ack_shown, state.name, state.me?.displayName.orEmpty()),
                            modifier = Modifier
                                .padding(12.dp)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                // Resolved: show the outcome and who resolved it.
                sos?.outcome?.let { outcome ->
                    Text(
                        EventPresenter.outcomeText(outcome, sos?.resolvedBy?.name).asString(),
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }

            // Replies from other family members.
            state.otherAcks.forEach { ack ->
                Text(
                    stringResource(R.string.sos_other_ack, ack.memberName, ack.message.orEmpty(), Formats.clock(ack.at)),
                    color = Color.White.copy(alpha = 0.9f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Shown in both modes, below the replies from others. Any error the view model sets
            // appears here as white text.
            state.error?.let {
                Text(
                    it.asString(),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The 4dp spacer adds to the Column's 14dp spacing, setting the bottom controls
            // slightly apart.
            Spacer(Modifier.height(4.dp))

            // The outcome picker while active, or close once resolved.
            if (!state.resolved) {
                // Only sets the flag. The sheet itself is composed at the end, outside the Box.
                // Disabled while a resolve is in flight, so the picker can't be reopened
                // mid-request.
                OutlinedButton(
                    onClick = { showOutcomes = true },
                    enabled = !state.resolving,
                    shape = CircleShape,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.6f)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) { Text(stringResource(R.string.sos_resolve)) }
                // The hint sits under the resolve button and is shown only in the active mode.
                Text(
                    stringResource(R.string.sos_resolve_hint),
                    color = Color.White.copy(alpha = 0.75f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // In the resolved mode this replaces the resolve controls and calls the same
                // onClose as the top back arrow.
                Button(
                    onClick = onClose,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = AldebexColors.ink,
                    ),
                ) { Text(stringResource(R.string.action_close)) }
            }
        }
    }

    // Composed outside the scrolling Box so it overlays the whole screen. Dismissing by swipe or
    // scrim clears the flag without resolving.
    if (showOutcomes) {
        ModalBottomSheet(
            onDismissRequest = { showOutcomes = false },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Four outcomes are offered in a fixed order. Each tap clears showOutcomes before
                // calling vm.resolve, so the sheet closes at once. The resolving state then keeps
                // the reopen button disabled.
                Text(stringResource(R.string.sos_outcome_title), style = MaterialTheme.typography.titleLarge)
                listOf(
                    SosOutcome.OK,
                    SosOutcome.HELPED,
                    SosOutcome.FALSE_ALARM,
                    SosOutcome.OTHER,
                ).forEach { outcome ->
                    OutlinedButton(
                        onClick = { showOutcomes = false; vm.resolve(outcome) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                        shape = CircleShape,
                    ) {
                        // A null resolver name gives the bare outcome label. The resolved-mode
                        // line passes the resolver's name instead.
                        Text(
                            EventPresenter.outcomeText(outcome, null).asString(),
                        )
                    }
                }
            }
        }
    }
}

/** Expanding, fading ring behind [content]; drawn only when motion is allowed
 *  and [active] is true. */
@Composable
private fun SosPulse(active: Boolean, content: @Composable () -> Unit) {
    // The ring shows only when both the shared motion setting allows it and the alert is still
    // active.
    val motion = motionAllowed() && active
    // The transition and its two values are created on every composition path. Only drawing the
    // ring depends on motion.
    val transition = rememberInfiniteTransition("sos")
    // Scale goes from 1 to 1.55 over 1400 ms and then jumps back to 1. The 104dp ring grows to
    // about 161dp, which still fits inside the 170dp box.
    val ring1 by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.55f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Restart),
        label = "s1",
    )
    // Alpha uses the same duration and restart mode as the scale, so the ring fades to invisible
    // just as it reaches full size, and both reset together.
    val alpha1 by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Restart),
        label = "a1",
    )
    // The fixed 170dp box reserves room for the largest ring. Scale only affects drawing, so the
    // pulsing never shifts the layout around it.
    Box(
        modifier = Modifier.size(170.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the disc, so it sits behind it. At 104dp it starts inside the 116dp disc
        // and only passes the disc's edge once the scale exceeds about 1.12.
        if (motion) {
            Box(
                Modifier
                    .size(104.dp)
                    .scale(ring1)
                    .alpha(alpha1)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
        // A translucent 116dp disc framing the avatar, drawn in both modes. The ring behind it
        // shows through its 0.22 alpha.
        Box(
            modifier = Modifier
                .size(116.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.22f)),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}
