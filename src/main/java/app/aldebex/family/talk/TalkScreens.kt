/*
 * Compose UI for talking with a senior: a card on the senior's screen with push-to-talk and call
 * rows, and a full screen that runs either a call or a push-to-talk session. Both get a
 * TalkViewModel through talkViewModel, collect its state with the lifecycle, and show each
 * one-shot message in the snackbar before clearing it with messageShown. The card refreshes the
 * view model when presence or grants change and also on a fixed poll. The screen checks the
 * record-audio permission before it starts a call or a press. HoldButton turns a held finger into
 * a press and release pair, and CallBody derives a ticking duration from the live time and offers
 * mute, speaker and hang-up controls.
 */
package app.aldebex.family.talk

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.engine.text.PersianDigits
import app.aldebex.family.BuildConfig
import app.aldebex.family.R
import app.aldebex.family.core.asString
import app.aldebex.family.core.resolve
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.IconBadge
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalSnackbar
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.SecondaryButton
import app.aldebex.family.ui.SeniorAvatar
import app.aldebex.family.ui.rememberPermissionRequester
import app.aldebex.family.ui.sosRed
import app.aldebex.family.ui.toneColors
import app.aldebex.model.SeniorSummary
import app.aldebex.model.TalkMode

import kotlinx.coroutines.delay

/**
 * Poll period for TalkCard. 20,000 ms means one refresh every 20 seconds while the card stays in
 * composition.
 */
private const val CARD_REFRESH_MS = 20_000L

/** One talk view model per senior and entry point, built from the app container. */
@Composable
private fun talkViewModel(seniorId: String, name: String, key: String): TalkViewModel {
    val container = LocalAppContainer.current
    // The key joins the entry-point tag and the senior id, for example "talk-call-" followed by
    // the id. The card, the call screen and the push-to-talk screen each get their own view model
    // per senior, so none of them shares state with another under the same store owner.
    return viewModel(
        key = "$key-$seniorId",
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                // The initializer runs only when no view model exists yet for the key. It takes
                // the gateway and clock from the container read during composition.
                TalkViewModel(seniorId, name, container.talkGateway, container.clock)
            }
        },
    )
}

/** The talk card on a senior's screen: a push-to-talk row and a call row. */
@Composable
fun TalkCard(senior: SeniorSummary, onOpen: (call: Boolean) -> Unit) {
    // The name the view model uses is the senior's addressAs. When addressAs is empty or
    // whitespace, displayName is used instead.
    val vm = talkViewModel(senior.seniorId, senior.addressAs.ifBlank { senior.displayName }, "talk-card")
    val st by vm.state.collectAsStateWithLifecycle()
    // Refresh when presence or grants change, and poll while the card is shown.
    val online = senior.status?.online
    // This runs once on first composition and runs again whenever any of the three keys changes,
    // so presence and grant changes are picked up without waiting for the poll.
    LaunchedEffect(online, senior.link.grants, senior.link.requestedGrants) { vm.refresh() }
    // Keyed on the senior id, so a different senior restarts the loop. The loop is cancelled when
    // the card leaves composition. Its first refresh comes 20 seconds after start, because the
    // effect above already covers the initial refresh.
    LaunchedEffect(senior.seniorId) {
        while (true) { delay(CARD_REFRESH_MS); vm.refresh() }
    }
    val snack = LocalSnackbar.current
    val context = LocalContext.current
    // showSnackbar suspends until the snackbar is dismissed, and only then is the message cleared.
    // If a new message replaces it first, this effect restarts and the earlier showSnackbar call
    // is cancelled.
    LaunchedEffect(st.message) {
        st.message?.let { snack.showSnackbar(it.resolve(context)); vm.messageShown() }
    }
    FamilyCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(stringResource(R.string.talk_card_title), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        TalkModeRow(
            icon = AldebexIcons.mic, label = stringResource(R.string.talk_ptt), ui = st.ptt,
            onOpen = { onOpen(false) }, onAsk = { vm.ask(TalkMode.PTT) },
        )
        Spacer(Modifier.height(10.dp))
        TalkModeRow(
            icon = AldebexIcons.call, label = stringResource(R.string.talk_call), ui = st.call,
            onOpen = { onOpen(true) }, onAsk = { vm.ask(TalkMode.CALL) },
        )
    }
}

@Composable
private fun TalkModeRow(
    icon: ImageVector, label: String, ui: TalkModeUi,
    onOpen: () -> Unit, onAsk: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon badge carries the row's state: info when open, neutral when not.
        val tone = if (ui.enabled) Tone.INFO else Tone.NEUTRAL
        IconBadge(icon, tone, size = 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.titleSmall)
            Text(ui.line.asString(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(8.dp))
        // An open mode shows the open button. Otherwise, a mode that can be asked for shows the
        // ask button. If neither holds, no button is shown and only the status line remains.
        when {
            ui.enabled -> PrimaryButton(
                label, onOpen, modifier = Modifier.heightIn(min = 56.dp),
            )
            ui.canAsk -> SecondaryButton(
                stringResource(R.string.talk_ask), onAsk,
                modifier = Modifier.heightIn(min = 56.dp),
            )
        }
    }
}

/** The talk screen: a call or push-to-talk with one senior. */
@Composable
fun TalkScreen(route: TalkRoute, onBack: () -> Unit) {
    // The tag depends on route.call, so the call screen and the push-to-talk screen for the same
    // senior keep separate view models, and both are separate from the card's.
    val vm = talkViewModel(
        route.seniorId, route.name,
        if (route.call) "talk-call" else "talk-ptt",
    )
    val st by vm.state.collectAsStateWithLifecycle()
    val snack = LocalSnackbar.current
    val context = LocalContext.current
    LaunchedEffect(st.message) {
        st.message?.let { snack.showSnackbar(it.resolve(context)); vm.messageShown() }
    }
    // Mic permission: a call starts once it is granted; push-to-talk requests it
    // when the button is pressed without it.
    val startCall = remember(route, vm) { { if (route.call) vm.startCall() } }
    // On a grant, startCall does something only on the call route. On the push-to-talk route a
    // grant just lets the next press go through.
    val mic = rememberPermissionRequester(
        permission = Manifest.permission.RECORD_AUDIO, onGranted = startCall,
    )
    // This is read again on every recomposition and is not remembered, so a permission granted in
    // the meantime shows up the next time the screen composes.
    val hasMic = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    Scaffold(
        topBar = { FamilyTopBar(title = stringResource(if (route.call) R.string.talk_call_title else R.string.talk_ptt_title, route.name), onBack = onBack) },
        snackbarHost = { SnackbarHost(snack) },
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            if (route.call) {
                // Start the call once on entry; without the mic, ask for it first.
                LaunchedEffect(Unit) { if (hasMic) vm.startCall() else mic.request() }
                CallBody(name = route.name, st = st, vm = vm, onBack = onBack)
            } else {
                // Push-to-talk gets both the current permission state and a way to request it;
                // HoldButton's press picks between them.
                PttBody(name = route.name, st = st, vm = vm, hasMic = hasMic, requestMic = { mic.request() })
            }
            // Transport statistics appear only in debug builds, and only while stats is non-null.
            // A missing round-trip time or codec prints as "-".
            if (BuildConfig.DEBUG) {
                st.stats?.let { s ->
                    Text(
                        "out ${s.framesOut}/${s.bytesOut}B · in ${s.framesIn}/${s.bytesIn}B" +
                            " · played ${s.played} · gaps ${s.gaps} · jitter ${s.jitterMs}ms" +
                            " · buf ${s.bufferMs}ms · rtt ${s.rttMs ?: "-"}ms" +
                            " · ${s.codecOut ?: "-"}/${s.codecIn ?: "-"} ${s.effects}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
            }
        }
    }
}

@Composable
private fun PttBody(name: String, st: TalkUiState, vm: TalkViewModel, hasMic: Boolean, requestMic: () -> Unit) {
    SeniorAvatar(name = name, accent = MaterialTheme.colorScheme.primary, size = 96.dp, hearing = st.hearing)
    // A non-null pttLine overrides the mode's default line. The polite live region makes TalkBack
    // announce changes without interrupting.
    Text(
        st.pttLine?.asString() ?: st.ptt.line.asString(),
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center,
    )
    if (st.hearing) {
        NoticeBanner(
            headline = stringResource(R.string.talk_he_speaks, name), tone = Tone.OK,
            icon = AldebexIcons.mic,
        )
    }
    // The button is disabled while the senior is heard, so the two sides cannot talk over each
    // other, and also whenever push-to-talk itself is not enabled.
    HoldButton(
        sending = st.pressing, recording = st.recordingMessage, level = st.level,
        enabled = st.ptt.enabled && !st.hearing,
        onPress = { if (hasMic) vm.press() else requestMic() },
        onRelease = vm::release,
    )
    // The hint differs when push-to-talk will be sent as a voice message instead of live audio.
    Text(
        stringResource(if (st.ptt.asVoiceMessage) R.string.talk_hold_hint_message else R.string.talk_hold_hint, name),
        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
    // Offer to send the talk as a voice message.
    if (st.offerVoiceMessage) {
        PrimaryButton(
            stringResource(R.string.talk_send_as_message), vm::sendAsVoiceMessage,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            icon = AldebexIcons.mic,
        )
    }
}

/** The push-to-talk button: a big round target pushing audio only while it is held. */
@Composable
private fun HoldButton(
    sending: Boolean, recording: Boolean, level: Float, enabled: Boolean,
    onPress: () -> Unit, onRelease: () -> Unit,
) {
    // The pulse runs all the time, swinging between 1.0 and 1.08 in 500 ms each way. It is applied
    // only while audio is live.
    val pulse = rememberInfiniteTransition("ptt")
    val scale by pulse.animateFloat(
        initialValue = 1f, targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "p",
    )
    // Live covers both live sending and recording a voice message; both get the red fill, the ring
    // and the scaling.
    val live = sending || recording
    val ok = toneColors(Tone.OK)
    // Latest values for the gesture, which is bound only once.
    val enabledNow by rememberUpdatedState(enabled)
    val pressNow by rememberUpdatedState(onPress)
    val releaseNow by rememberUpdatedState(onRelease)
    // Recording takes precedence over sending when both are true, so the label names the voice
    // message.
    val label = stringResource(
        when {
            recording -> R.string.talk_recording_message
            sending -> R.string.talk_sending
            else -> R.string.talk_hold_button
        },
    )
    // Pressing starts the talk; lifting the finger ends it.
    Box(
        modifier = Modifier
            .size(170.dp)
            .scale(if (live) scale + 0.08f * level else 1f) // the ring follows the voice
            .clip(CircleShape)
            .background(
                when {
                    // Order matters here: the disabled colour wins even when live is still true.
                    !enabled -> MaterialTheme.colorScheme.surfaceVariant
                    live -> sosRed
                    else -> MaterialTheme.colorScheme.primary
                },
            )
            // The ring shows when audio is live.
            .border(5.dp, if (live) ok.content else Color.Transparent, CircleShape)
            // The PTT state is visual-only otherwise; give TalkBack the same words.
            .semantics {
                // The state description repeats the label, so TalkBack reads the current phase,
                // such as sending or recording, and not only the button name.
                role = Role.Button
                contentDescription = label
                stateDescription = label
            }
            .pointerInput(Unit) {
                // onPress runs in the gesture coroutine. It calls press, suspends in
                // tryAwaitRelease until the finger lifts or the gesture is cancelled, and then
                // calls release in either case. A cancelled touch therefore still ends the talk.
                // Enabled is checked only at touch-down, so a hold that began while enabled is
                // still released after the button becomes disabled.
                detectTapGestures(
                    onPress = {
                        if (enabledNow) {
                            pressNow()
                            tryAwaitRelease()
                            releaseNow()
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(AldebexIcons.mic, null, Modifier.size(56.dp), Color.White)
            Text(
                label,
                color = Color.White, style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
    }
}

@Composable
private fun CallBody(name: String, st: TalkUiState, vm: TalkViewModel, onBack: () -> Unit) {
    // One-second ticker for the call duration, running while the call is live.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(st.callLive) {
        // The effect restarts whenever callLive changes, which cancels this loop. When callLive is
        // false the loop does not run and now stays frozen.
        while (st.callLive) { now = System.currentTimeMillis(); delay(1000) }
    }
    SeniorAvatar(name = name, accent = MaterialTheme.colorScheme.primary, size = 120.dp, hearing = st.hearing)
    Text(name, style = MaterialTheme.typography.headlineSmall)
    // The status line under the name.
    Text(
        st.callLine?.asString() ?: stringResource(R.string.talk_call_starting),
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center,
    )
    if (st.callLive) {
        // A null liveAt yields 0. If now is 125,400 ms after liveAt, then sec is 125, mm is 2 and
        // ss is 5, which shows as 02:05 in Persian digits. coerceAtLeast keeps a liveAt that lies
        // ahead of now from giving a negative time.
        val sec = ((now - (st.liveAt ?: now)) / 1000).coerceAtLeast(0)
        val mm = sec / 60
        val ss = sec % 60
        Text(
            PersianDigits.toPersian("%02d:%02d".format(mm, ss)),
            style = MaterialTheme.typography.headlineMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            // The icon is always MicOff; only the checked state and the spoken description flip
            // with muted.
            FilledIconToggleButton(
                checked = st.muted, onCheckedChange = { vm.toggleMute() }, modifier = Modifier.size(64.dp),
            ) {
                Icon(
                    Icons.Rounded.MicOff,
                    contentDescription = stringResource(if (st.muted) R.string.talk_unmute else R.string.talk_mute),
                )
            }
            // Like mute: the description names the action a tap would take, turning the speaker
            // off when it is on.
            FilledIconToggleButton(
                checked = st.speaker, onCheckedChange = { vm.toggleSpeaker() }, modifier = Modifier.size(64.dp),
            ) {
                Icon(
                    Icons.Rounded.VolumeUp,
                    contentDescription = stringResource(if (st.speaker) R.string.talk_speaker_off else R.string.talk_speaker_on),
                )
            }
        }
    }
    // Once the call is over, the hang-up control is replaced by a close button that leaves the
    // screen through onBack.
    if (st.callOver) {
        SecondaryButton(
            stringResource(R.string.talk_close), onBack,
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        // The red hang-up button: a tap ends the call.
        val hangUp = stringResource(R.string.talk_hang_up)
        // Only a tap triggers hangUp; a long press or drag does nothing. The semantics give
        // TalkBack a button role with the hang-up label, since the icon itself has no description.
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(CircleShape)
                .background(sosRed)
                .semantics { role = Role.Button; contentDescription = hangUp }
                .pointerInput(Unit) { detectTapGestures(onTap = { vm.hangUp() }) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.CallEnd, null, Modifier.size(40.dp), Color.White)
        }
    }
}
