/*
 * Shows the voice note screen for one senior. It builds a VoiceNoteViewModel with a recorder and a
 * player, draws the view model's state, and collects its one-shot events to show snackbars and to
 * leave after a send. The microphone permission comes first, and a grant starts recording at once.
 * What the screen shows follows the recording phase: a record button, a running timer with a stop
 * button, or playback, redo and send. Waveform draws the recent levels as bars placed from the
 * trailing edge.
 */
package app.aldebex.family.media

import android.Manifest
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.resolve
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalSnackbar
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.rememberPermissionRequester

/** Record a short voice note, listen to it, and send it to the senior; it leaves once sent. */
@Composable
fun VoiceNoteScreen(seniorId: String, onBack: () -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // The key gives each senior a separate view model. The factory runs only when no view model is
    // stored under that key yet.
    val vm: VoiceNoteViewModel = viewModel(
        key = "voice-$seniorId",
        factory = viewModelFactory {
            initializer {
                // The recorder gets the application context because the view model can outlive the
                // activity, for example across a configuration change.
                VoiceNoteViewModel(seniorId, container.media, container.seniors, VoiceRecorder(context.applicationContext), VoicePlayer())
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED and resumes when it returns.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = LocalSnackbar.current
    // This is resolved outside the effect because stringResource is composable and cannot be
    // called from the collecting coroutine.
    val sent = stringResource(R.string.voice_sent)
    // Keyed on the view model, so collection restarts only when a different instance is returned.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is MediaEvent.Message -> snackbar.showSnackbar(event.text.resolve(context))
                // The screen is left once the confirmation has been shown.
                MediaEvent.Sent -> { snackbar.showSnackbar(sent); onBack() }
            }
        }
    }
    // Recording starts as soon as the microphone is granted.
    val mic = rememberPermissionRequester(Manifest.permission.RECORD_AUDIO, onGranted = vm::start)
    // Stays empty until the senior has loaded, so the top bar and banner text start with a blank
    // name.
    val name = state.senior?.addressAs.orEmpty()

    Scaffold(
        topBar = { FamilyTopBar(stringResource(R.string.voice_title), name, onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.voice_body), style = MaterialTheme.typography.bodyLarge)
            // The same allowed flag disables the send button below, so this banner explains why it
            // is off.
            if (!state.allowed) {
                NoticeBanner(stringResource(R.string.qa_disabled_reason, name, stringResource(R.string.scope_album_send)), Tone.WAIT)
            }
            if (!mic.granted) {
                // The text changes once the permission is blocked, because the requester then
                // opens settings instead of asking again.
                NoticeBanner(stringResource(if (mic.blocked) R.string.voice_permission_blocked else R.string.voice_permission), Tone.INFO, icon = AldebexIcons.mic)
            }
            Waveform(state.levels)
            when (val phase = state.phase) {
                VoicePhase.Idle, VoicePhase.Sent -> PrimaryButton(
                    stringResource(R.string.voice_tap_record),
                    onClick = { if (mic.granted) vm.start() else mic.requestOrOpenSettings() },
                    icon = AldebexIcons.mic,
                )
                is VoicePhase.Recording -> {
                    Text(Formats.duration(phase.elapsedMs), style = MaterialTheme.typography.headlineMedium)
                    PrimaryButton(stringResource(R.string.voice_tap_stop), onClick = vm::stop)
                }
                is VoicePhase.Recorded, VoicePhase.Sending -> {
                    // Sending has no duration of its own, so the timer shows only while the phase
                    // is Recorded.
                    if (phase is VoicePhase.Recorded) Text(Formats.duration(phase.durationMs), style = MaterialTheme.typography.headlineMedium)
                    LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = vm::togglePlay) {
                            Text(stringResource(if (state.playing) R.string.voice_pause else R.string.voice_play))
                        }
                        // Redo is disabled while sending, so the recording cannot be discarded
                        // mid-upload.
                        OutlinedButton(onClick = vm::redo, enabled = phase != VoicePhase.Sending) { Text(stringResource(R.string.voice_redo)) }
                    }
                    PrimaryButton(
                        stringResource(R.string.action_send),
                        onClick = vm::send,
                        enabled = state.allowed,
                        loading = phase == VoicePhase.Sending,
                    )
                }
            }
            Text(
                stringResource(R.string.voice_privacy),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The microphone's recent levels as bars, newest on the trailing end. */
@Composable
private fun Waveform(levels: List<Float>) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxWidth().height(64.dp)) {
        // The step depends on MAX_BARS, not on how many levels there are. Bars keep a fixed
        // spacing, and a short list leaves the leading side empty.
        val step = size.width / VoiceNoteViewModel.MAX_BARS
        levels.forEachIndexed { i, level ->
            val x = size.width - (levels.size - i) * step + step / 2
            // The level scales the canvas height, so 0.5 draws a bar half as tall, centred
            // vertically by the offsets below.
            val h = size.height * level
            // A stroke of 0.6 of a step leaves a gap of 0.4 of a step between neighbouring bars.
            drawLine(color, Offset(x, (size.height - h) / 2), Offset(x, (size.height + h) / 2), strokeWidth = step * 0.6f)
        }
    }
}
