package app.aldebex.family.talk

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.BuildConfig
import app.aldebex.family.R
import app.aldebex.family.core.Clock
import app.aldebex.family.core.UiText
import app.aldebex.model.Scope
import app.aldebex.model.TalkAvailability
import app.aldebex.model.TalkEndReason
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkParty
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkSignal
import app.aldebex.model.TalkState
import app.aldebex.network.ApiResult
import app.aldebex.network.talk.PcmSource
import app.aldebex.network.talk.TalkMic
import app.aldebex.network.talk.VoiceChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State and actions for talking to one senior: push-to-talk, voice
 * messages and calls.
 */
class TalkViewModel(
    private val seniorId: String,
    name: String,
    private val gateway: TalkGateway,
    private val clock: Clock,
    private val micFactory: () -> PcmSource = { TalkMic(BuildConfig.DEBUG) },
) : ViewModel() {
    private val _state = MutableStateFlow(TalkUiState(name))

    /** The senior's display name, used in status lines. */
    private val name get() = _state.value.name

    /** Everything the screen shows for this conversation. */
    val state = _state.asStateFlow()

    // closeLink replaces this list instead of clearing it, after cancelling every job in it.
    private var linkJobs: MutableList<Job> = mutableListOf()

    /** The open conversation, if any. */
    private var link: TalkLink? = null

    /** Which kind of conversation [link] carries. */
    private var mode: TalkMode? = null

    /** Loads the availability once when the model is created. */
    init {
        // This runs before the properties declared below are initialised, so refresh and apply may
        // only touch _state, which is declared above.
        refresh()
    }

    /**
     * Audio captured during the current turn, kept so that it can still go
     * out as a voice message.
     */
    private val spurt = PcmBuffer(960_000)

    /** Set when a released turn still held audio that may not have been delivered. */
    @Volatile
    private var pending = false

    /** The start request in flight, so that a second one is not started. */
    private var connecting: Job? = null

    /** A message being recorded locally instead of sent live. */
    private var fallbackMic: PcmSource? = null

    /** Fetch the current availability. */
    fun refresh() =
        viewModelScope.launch {
            val r = gateway.availability(seniorId)
            if (r is ApiResult.Success) apply(r.value)
        }

    /** Fold an availability answer into the state. */
    private fun apply(a: TalkAvailability) =
        _state.update {
            it.copy(
                availability = a,
                ptt = TalkMapper.ptt(a.ptt, name),
                call = TalkMapper.call(a.call, name),
            )
        }

    /** Ask for a way to reach him, and say what came of it. */
    fun ask(mode: TalkMode) =
        viewModelScope.launch {
            val scope = if (mode == TalkMode.PTT) Scope.VOICE_PTT else Scope.CALL_DIRECT
            when (val r = gateway.ask(seniorId, listOf(scope))) {
                is ApiResult.Success -> {
                    // The answer carries the updated availability.
                    apply(r.value)
                    say(UiText.res(R.string.talk_ask_sent, name))
                }

                else -> {
                    say(UiText.res(R.string.talk_try_again))
                }
            }
        }

    /** Show [text] once. */
    private fun say(text: UiText) = _state.update { it.copy(message = text) }

    /** Dismiss whatever is being shown. */
    fun messageShown() = _state.update { it.copy(message = null) }

    /** Push-to-talk went down. */
    fun press() {
        // Repeated down events while held are ignored.
        if (_state.value.pressing) return
        // A new press withdraws the offer to send a declined turn as a message.
        _state.update { it.copy(pressing = true, offerVoiceMessage = false) }

        val ui = _state.value.ptt
        val l = link
        // When live talk is not offered, the press records a local clip instead.
        if (ui.asVoiceMessage) {
            startVoiceMessage()
            return
        }

        // A link that has ended or lost its channel is not reused. A fresh one is opened.
        if (l == null || over(l)) {
            connect(TalkMode.PTT)
            return
        }
        startSpurt(l)
    }

    /** Push-to-talk came up. */
    fun release() {
        if (!_state.value.pressing) return
        _state.update { it.copy(pressing = false, sending = false) }

        // A local recording in progress takes precedence over any link.
        fallbackMic?.let {
            finishVoiceMessage()
            return
        }

        val l = link ?: return
        l.stopCapture()
        // Set only if this turn captured audio. Cleared after FloorRelease or once the clip is
        // sent as a message.
        pending = spurt.size > 0

        // Hand in what is still buffered before letting go of the floor.
        viewModelScope.launch { deliverThenRelease(l) }
    }

    /** Whether the conversation on [l] has ended or its channel is gone. */
    private fun over(l: TalkLink): Boolean =
        l.state.value?.state == TalkState.ENDED ||
            l.link.value == VoiceChannel.Link.LOST ||
            l.link.value == VoiceChannel.Link.CLOSED

    /**
     * Let go of the floor only once the buffered speech has been handed in,
     * waiting at most [DELIVERY_WAIT_MS].
     */
    private suspend fun deliverThenRelease(l: TalkLink) {
        // Polls every 40 ms, so DELIVERY_WAIT_MS of 30_000 allows at most 750 rounds. On timeout
        // it falls through and still releases the floor if the session is live.
        withTimeoutOrNull(DELIVERY_WAIT_MS) {
            while (true) {
                val s = l.state.value
                // A conversation hung up under us has nothing left to give.
                if (s?.state == TalkState.ENDED || over(l)) return@withTimeoutOrNull
                // One that has handed the floor on has had all of it.
                if (s?.state == TalkState.LIVE &&
                    s.floor == TalkParty.MEMBER &&
                    l.backlogEmpty
                ) {
                    return@withTimeoutOrNull
                }
                l.flush()
                delay(40)
            }
        }
        val s = l.state.value
        // Give the floor back unless he has pressed again meanwhile.
        if (s?.state == TalkState.LIVE && !_state.value.pressing) {
            l.send(TalkSignal.FloorRelease)
            pending = false
            spurt.clear()
        }
        updatePttLine(s)
    }

    /**
     * Open the conversation for [m] and react to the answer.
     *
     * A push-to-talk refused because he is offline or in quiet hours turns
     * into a voice message while the button is still held.
     */
    private fun connect(m: TalkMode) {
        // A second press or startCall while a start is in flight is ignored. The first answer
        // decides.
        if (connecting?.isActive == true) return
        _state.update {
            it.copy(
                pttLine =
                    if (m == TalkMode.PTT) {
                        UiText.res(R.string.talk_connecting)
                    } else {
                        it.pttLine
                    },
                callLine =
                    if (m ==
                        TalkMode.CALL
                    ) {
                        UiText.res(R.string.talk_call_starting)
                    } else {
                        it.callLine
                    },
            )
        }
        connecting =
            viewModelScope.launch {
                when (val r = gateway.start(seniorId, m)) {
                    is ApiResult.Success -> {
                        val ticket = r.value
                        // mode is set before the link opens, so updatePttLine and closeLink see
                        // the mode the link carries.
                        mode = m
                        // In push-to-talk everything sent is also kept, so it
                        // can still go as a message.
                        val l =
                            gateway.open(ticket, m) { frame ->
                                if (m == TalkMode.PTT) spurt.add(frame)
                            }
                        // A previous link that closed without an ended session is let go first.
                        linkJobs.forEach { it.cancel() }
                        linkJobs = mutableListOf()
                        link?.close()
                        link = l
                        watch(l, m)
                        // The button may have come up while the start request was in flight. The
                        // floor is taken only if it is still held.
                        if (m == TalkMode.PTT && _state.value.pressing) startSpurt(l)
                    }
                    is ApiResult.Failure -> {
                        val code = r.code

                        // pressing is left as it is here, so the coming release goes through
                        // finishVoiceMessage and sends the clip.
                        if (m == TalkMode.PTT &&
                            (code == "talk_offline" || code == "talk_quiet_hours")
                        ) {
                            refresh()
                            // Still held: record a message instead.
                            if (_state.value.pressing) startVoiceMessage() else {
                                _state.update {
                                    it.copy(pttLine = UiText.res(R.string.talk_ptt_offline, name))
                                }
                            }
                            return@launch
                        }

                        val text: UiText =
                            when (code) {
                                "talk_busy" -> UiText.res(R.string.talk_busy, name)
                                "talk_offline" -> UiText.res(R.string.talk_call_offline, name)
                                "scope_denied" -> {
                                    UiText.res(
                                        if (m ==
                                            TalkMode.PTT
                                        ) {
                                            R.string.talk_not_granted_ptt
                                        } else {
                                            R.string.talk_not_granted_call
                                        },
                                        name,
                                    )
                                }
                                else -> UiText.res(R.string.talk_try_again)
                            }
                        // Clearing pressing makes the following release a no-op. callOver is set
                        // only for calls.
                        _state.update {
                            it.copy(
                                pressing = false,
                                pttLine = if (m == TalkMode.PTT) text else it.pttLine,
                                callLine = if (m == TalkMode.CALL) text else it.callLine,
                                callOver = m == TalkMode.CALL,
                            )
                        }
                        // A failed start may mean availability changed, so it is fetched again.
                        refresh()
                    }
                    is ApiResult.NetworkError -> {
                        // Both lines are set because the failure says nothing about which one was
                        // asked for.
                        _state.update {
                            it.copy(
                                pressing = false,
                                pttLine = UiText.res(R.string.talk_try_again),
                                callLine = UiText.res(R.string.talk_try_again),
                                callOver = m == TalkMode.CALL,
                            )
                        }
                    }
                }
            }
    }

    /** Open the microphone and take the floor. */
    private fun startSpurt(l: TalkLink) {
        // Each turn starts from an empty buffer. The frame callback given to gateway.open fills it
        // while capture runs.
        spurt.clear()
        // Without a microphone the floor is never asked for.
        if (!l.startCapture()) {
            _state.update { it.copy(pressing = false, pttLine = UiText.res(R.string.talk_no_mic)) }
            return
        }
        l.send(TalkSignal.FloorTake)
        _state.update { it.copy(sending = true) }
        updatePttLine(l.state.value)
    }

    /** Record a voice message on a local microphone instead of a live link. */
    private fun startVoiceMessage() {
        spurt.clear()
        val mic = micFactory()
        if (!mic.start { spurt.add(it) }) {
            _state.update { it.copy(pressing = false, pttLine = UiText.res(R.string.talk_no_mic)) }
            return
        }
        fallbackMic = mic
        _state.update { it.copy(pttLine = UiText.res(R.string.talk_recording_message), recordingMessage = true) }
    }

    /** Let go of the fallback: the clip is the answer. */
    private fun finishVoiceMessage() {
        fallbackMic?.stop()
        fallbackMic = null
        _state.update { it.copy(recordingMessage = false) }
        sendSpurtAsMessage()
    }

    /** Send a declined hold as a voice message instead. */
    fun sendAsVoiceMessage() {
        _state.update { it.copy(offerVoiceMessage = false) }
        sendSpurtAsMessage()
    }

    /** Send the held audio as a voice message, or say it was too short. */
    private fun sendSpurtAsMessage() {
        // The audio is copied out first, then the buffer is cleared for the next turn while the
        // copy is sent.
        val audio = spurt.toArray()
        spurt.clear()
        // pending is cleared here so a later closeLink does not send the same audio again.
        pending = false

        // Shorter than MIN_MESSAGE_MS (16 samples per millisecond) is not sent.
        if (audio.size < MIN_MESSAGE_MS * 16) {
            _state.update {
                it.copy(
                    pttLine = UiText.res(R.string.talk_too_short),
                )
            }
            return
        }

        _state.update {
            it.copy(
                pttLine = UiText.res(R.string.talk_sending_message),
            )
        }
        viewModelScope.launch {
            val sent = gateway.sendVoiceMessage(seniorId, audio) is ApiResult.Success
            _state.update {
                it.copy(
                    pttLine =
                        UiText.res(
                            if (sent) R.string.talk_message_sent else R.string.talk_message_failed,
                            name,
                        ),
                )
            }
        }
    }

    /** Keep [pttLine] honest about what the channel is doing. */
    private fun updatePttLine(s: TalkSession?) {
        // Call status goes to callLine through watch. Only push-to-talk uses pttLine.
        if (mode != TalkMode.PTT) return
        val st = _state.value
        val line: UiText =
            when {
                s == null -> {
                    UiText.res(R.string.talk_connecting)
                }

                s.state == TalkState.ENDED -> {
                    TalkMapper.endLine(s, name)
                }

                s.state == TalkState.OFFERED || s.state == TalkState.RINGING -> {
                    UiText.res(R.string.talk_ptt_reaching, name)
                }

                s.state == TalkState.ANNOUNCING -> {
                    UiText.res(R.string.talk_announcing, name)
                }

                // Checked before pressing, so while the senior holds the floor that line wins even
                // if the button is down.
                s.floor == TalkParty.SENIOR -> {
                    UiText.res(R.string.talk_he_speaks, name)
                }

                st.pressing -> {
                    UiText.res(R.string.talk_he_hears, name)
                }

                else -> {
                    UiText.res(R.string.talk_ptt_live_idle, name)
                }
            }
        _state.update { it.copy(pttLine = line) }
    }

    /** Start a call. */
    fun startCall() {
        // A conversation still in progress is not replaced.
        if (link?.let { !over(it) } == true) return
        // Flags left by the previous call are reset before the next one starts.
        _state.update { it.copy(callLive = false, callOver = false, muted = false, liveAt = null) }
        connect(TalkMode.CALL)
    }

    /** Take the microphone out of the call, or put it back in. */
    fun toggleMute() {
        val l = link ?: return
        val muted = !_state.value.muted
        _state.update { it.copy(muted = muted) }
        // Before the call is live, only the flag changes. watch opens the microphone once it goes
        // live, unless muted.
        if (muted) l.stopCapture() else if (_state.value.callLive) l.startCapture()
    }

    /** Swap the loudspeaker in, or out. */
    fun toggleSpeaker() {
        val on = !_state.value.speaker
        _state.update { it.copy(speaker = on) }
        link?.setSpeaker(on)
    }

    /** Hang up. */
    fun hangUp() {
        val l = link ?: return
        val s = l.state.value
        // End goes over the channel when it is open. Otherwise the server ends the session by its
        // id. With neither, the link is only closed.
        val open = l.link.value == VoiceChannel.Link.OPEN
        if (open) {
            l.send(TalkSignal.End)
        } else if (s != null) {
            // Without an open channel, ask the server to end the session.
            viewModelScope.launch { gateway.end(seniorId, s.id) }
        }
        // A moment for the signal to get out before the door is closed on
        // it.
        viewModelScope.launch {
            // Waits 400 ms after sending End or starting the server request before the link is
            // closed.
            delay(400)
            // The copy is marked ENDED with reason HANGUP, so closeLink shows the hang-up line and
            // never turns held audio into a message. If watch has already closed the link,
            // closeLink returns at once.
            closeLink(s?.copy(state = TalkState.ENDED, endReason = TalkEndReason.HANGUP, endedBy = TalkParty.MEMBER))
        }
    }

    /** Follow a conversation that has not ended, wherever it goes. */
    private fun watch(
        l: TalkLink,
        m: TalkMode,
    ) {
        // Audio may go out only while live, and in push-to-talk only while
        // the member holds the floor.
        l.canSend = {
            // This is read each time, so it follows the latest session state and floor.
            val s = l.state.value
            s?.state == TalkState.LIVE && (m == TalkMode.CALL || s.floor == TalkParty.MEMBER)
        }

        linkJobs +=
            viewModelScope.launch {
                l.state.collect { s ->
                    if (s == null) return@collect
                    _state.update { it.copy(session = s) }

                    when (m) {
                        TalkMode.PTT -> {
                            // The floor is free: take it if he is still
                            // holding or something is still pending.
                            if (s.state == TalkState.LIVE &&
                                s.floor ==
                                null &&
                                (_state.value.pressing || pending)
                            ) {
                                l.send(TalkSignal.FloorTake)
                            }
                            updatePttLine(s)
                        }

                        TalkMode.CALL -> {
                            // callLive makes this run once per call, however many LIVE states
                            // arrive.
                            if (s.state == TalkState.LIVE && !_state.value.callLive) {
                                // The call just went live: mark it and open
                                // the microphone unless muted.
                                _state.update {
                                    // The server's live time is preferred. The local clock is used
                                    // only when it has none.
                                    it.copy(callLive = true, liveAt = s.liveAt ?: clock.now())
                                }
                                if (!_state.value.muted) l.startCapture()
                            }
                            _state.update {
                                it.copy(
                                    callLine =
                                        TalkMapper.callLine(
                                            s,
                                            name,
                                            l.link.value ==
                                                VoiceChannel.Link.RECONNECTING,
                                        ),
                                )
                            }
                        }
                    }

                    // Push out anything buffered, and close the link once
                    // the session has ended.
                    l.flush()
                    // closeLink cancels the job running this collect. Cancellation is cooperative,
                    // so closeLink still finishes and the collect stops at its next suspension.
                    if (s.state == TalkState.ENDED) closeLink(s)
                }
            }

        linkJobs +=
            viewModelScope.launch {
                l.link.collect { st ->
                    if (st == VoiceChannel.Link.LOST) {
                        // The connection is gone for good: end the session.
                        val s = l.state.value
                        // LOST ends the session as CONNECTION_LOST, so held push-to-talk audio is
                        // sent as a message. With no session yet, null leaves both lines untouched
                        // and nothing is sent.
                        closeLink(s?.copy(state = TalkState.ENDED, endReason = TalkEndReason.CONNECTION_LOST))
                    } else if (m == TalkMode.CALL) {
                        _state.update {
                            it.copy(
                                callLine = TalkMapper.callLine(l.state.value, name, st == VoiceChannel.Link.RECONNECTING),
                            )
                        }
                    }
                }
            }

        linkJobs +=
            viewModelScope.launch {
                l.hearing.collect { h -> _state.update { it.copy(hearing = h) } }
            }
        linkJobs +=
            viewModelScope.launch {
                l.level.collect { v -> _state.update { it.copy(level = v) } }
            }
        linkJobs +=
            viewModelScope.launch {
                l.stats.collect { s -> _state.update { it.copy(stats = s) } }
            }
    }

    /** Close the door on the conversation and say how it went. */
    private fun closeLink(session: TalkSession?) {
        // Clearing link first makes this safe to reach twice: the hang-up delay, an ENDED state
        // and a LOST channel can all arrive here.
        val l = link ?: return
        link = null
        val m = mode
        // The collectors are stopped before the link is closed so its final state changes do not
        // reach the UI or call closeLink again.
        linkJobs.forEach { it.cancel() }
        linkJobs = mutableListOf()
        l.close()

        // callOver stays set once a call has ended, even if a push-to-talk link closes later.
        _state.update {
            it.copy(
                pressing = false,
                pttLine = if (m == TalkMode.PTT && session != null) TalkMapper.endLine(session, name) else it.pttLine,
                sending = false,
                hearing = false,
                callLine = if (m == TalkMode.CALL && session != null) TalkMapper.endLine(session, name) else it.callLine,
                callLive = false,
                callOver = m == TalkMode.CALL || it.callOver,
            )
        }

        // A push-to-talk ending while something was held deals with it
        // according to why it ended.
        if (m == TalkMode.PTT && pending && spurt.size > 0) {
            // Only reached in push-to-talk when audio is still pending. HANGUP and other reasons
            // keep nothing.
            when (session?.endReason) {
                // He declined: let the member choose whether to send it as a
                // message.
                TalkEndReason.DECLINED -> _state.update { it.copy(offerVoiceMessage = true) }
                // It could not reach him live, so it goes as a message.
                TalkEndReason.UNREACHABLE,
                TalkEndReason.CONNECTION_LOST,
                TalkEndReason.BUSY,
                TalkEndReason.NO_ANSWER,
                -> sendSpurtAsMessage()
                else -> Unit
            }
        }

        // After any ending, availability is fetched again for the next press or call.
        refresh()
    }

    // The channel is told only when it is open. No server request is made here.
    override fun onCleared() {
        fallbackMic?.stop()
        link?.let { l ->
            if (l.link.value == VoiceChannel.Link.OPEN) l.send(TalkSignal.End)
            l.close()
        }
        link = null
    }

    // 600 ms at 16 samples per millisecond is 9,600 samples.
    companion object {
        /** How long letting go waits for the buffered speech to be delivered. */
        const val DELIVERY_WAIT_MS = 30_000L

        /** The shortest clip that is sent as a voice message. */
        const val MIN_MESSAGE_MS = 600L
    }
}
