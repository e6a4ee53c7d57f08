/*
 * Drives recording, preview playback and upload of one voice note for a single senior. start polls
 * the recorder every 80 ms into phase and levels until recording ends or reaches MAX_MS, and stop
 * turns the recorder's result into Recorded or Idle. togglePlay polls the player into playback
 * every 100 ms, and send reads the file on the IO dispatcher and uploads it. The senior flow and
 * the three private flows combine into one state, while one-off messages travel separately through
 * a buffered channel.
 */
package app.aldebex.family.media

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.MediaRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.GrantSet
import app.aldebex.model.Scope
import app.aldebex.network.ApiResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VoiceNoteViewModel(
    private val seniorId: String,
    private val media: MediaRepository,
    seniors: SeniorsRepository,
    private val recorder: VoiceRecorder,
    private val player: VoicePlayer,
) : ViewModel() {

    private val phase = MutableStateFlow<VoicePhase>(VoicePhase.Idle)
    /** Sampled mic levels, newest last, capped to MAX_BARS — the waveform. */
    private val levels = MutableStateFlow<List<Float>>(emptyList())
    /**
     * The progress half holds whatever player.progress() reports, and every reset sets it back to
     * 0.
     */
    private val playback = MutableStateFlow(false to 0f) // (playing, progress)

    /**
     * allowed stays true while the senior is null, so only a loaded senior whose link grants lack
     * ALBUM_SEND blocks sending. Eager sharing keeps state.value current for send's error path.
     */
    val state: StateFlow<VoiceUiState> = combine(
        seniors.senior(seniorId), phase, levels, playback,
    ) { senior, p, lv, (playing, progress) ->
        VoiceUiState(
            senior = senior,
            allowed = senior?.let { GrantSet(it.link.grants).isOn(Scope.ALBUM_SEND) } ?: true,
            phase = p,
            levels = lv,
            playing = playing,
            progress = progress,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, VoiceUiState())

    /**
     * The buffer lets an event wait in the channel until a collector arrives, and receiveAsFlow
     * hands each event to only one collector.
     */
    private val _events = Channel<MediaEvent>(Channel.BUFFERED)
    val events: Flow<MediaEvent> = _events.receiveAsFlow()

    fun start() {
        // This guard stops a second recorder start and a second polling loop from running at once.
        if (phase.value is VoicePhase.Recording) return
        // Any preview still playing is stopped first, so playback and recording never overlap.
        player.stop()
        playback.value = false to 0f
        if (!recorder.start()) {
            viewModelScope.launch { _events.send(MediaEvent.Message(UiText.res(R.string.voice_mic_error))) }
            return
        }
        levels.value = emptyList()
        phase.value = VoicePhase.Recording(0)
        viewModelScope.launch {
            while (recorder.isRecording) {
                val elapsed = recorder.elapsedMs()
                phase.value = VoicePhase.Recording(elapsed)
                // A level of 0 becomes 0.04 so silence still draws a bar, and 1.3 becomes 1. After
                // 48 samples the oldest drops off.
                levels.update { (it + recorder.level().coerceIn(0.04f, 1f)).takeLast(MAX_BARS) }
                // The cap is checked after each tick publishes elapsed. With 80 ms ticks, the
                // finish can land up to one tick past 60 000.
                if (elapsed >= MAX_MS) {
                    stop() // the cap reached: auto-finish
                    break
                }
                delay(80)
            }
        }
    }

    fun stop() {
        val duration = recorder.stop()
        // A null duration sends phase back to Idle and posts the too-short message.
        phase.value = if (duration != null) VoicePhase.Recorded(duration) else VoicePhase.Idle
        if (duration == null) {
            viewModelScope.launch { _events.send(MediaEvent.Message(UiText.res(R.string.voice_too_short))) }
        }
    }

    fun togglePlay() {
        val file = recorder.file ?: return
        if (playback.value.first) {
            player.stop()
            playback.value = false to 0f
            return
        }
        // The completion callback clears playback. Otherwise the loop below keeps polling progress
        // while isPlaying holds.
        val started = player.play("draft", file) { playback.value = false to 0f }
        if (!started) return
        playback.value = true to 0f
        viewModelScope.launch {
            while (player.isPlaying) {
                playback.value = true to player.progress()
                delay(100)
            }
        }
    }

    fun redo() {
        player.stop()
        recorder.discard()
        levels.value = emptyList()
        playback.value = false to 0f
        phase.value = VoicePhase.Idle
    }

    fun send() {
        // Sending is only possible from Recorded. p keeps the duration for both the upload and the
        // restore on failure.
        val p = phase.value as? VoicePhase.Recorded ?: return
        val file = recorder.file ?: return
        player.stop()
        playback.value = false to 0f
        phase.value = VoicePhase.Sending
        viewModelScope.launch {
            // The whole file is read into memory before the upload.
            val bytes = withContext(Dispatchers.IO) { file.readBytes() }
            when (val result = media.sendVoice(seniorId, bytes, "audio/mp4", p.durationMs)) {
                is ApiResult.Success -> {
                    phase.value = VoicePhase.Sent
                    recorder.discard()
                    _events.send(MediaEvent.Sent)
                }
                else -> {
                    // The recorder file is kept here, so the user can replay it or send again.
                    phase.value = p // back to Recorded
                    _events.send(MediaEvent.Message(Problems.text(result, state.value.senior?.addressAs)))
                }
            }
        }
    }

    /**
     * Stops playback and discards the draft when the ViewModel goes away.
     */
    override fun onCleared() {
        player.stop()
        recorder.discard()
    }

    companion object {
        const val MAX_MS = 60_000L
        /** The waveform keeps the most recent samples; older ones scroll off. */
        const val MAX_BARS = 48
    }
}
