package app.aldebex.family.talk

import app.aldebex.model.Scope
import app.aldebex.model.TalkAvailability
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkTicket
import app.aldebex.network.ApiResult

/**
 * Everything Talk needs from its surroundings: asking permission, starting and ending calls,
 * sending voice messages, and opening the link for a ticket.
 */
interface TalkGateway {
    /**
     * Reads the senior's current availability without asking for anything.
     */
    suspend fun availability(seniorId: String): ApiResult<TalkAvailability>
    /**
     * Returns the same type as availability(), so the reply can replace the last known
     * availability.
     */
    suspend fun ask(seniorId: String, scopes: List<Scope>): ApiResult<TalkAvailability>
    /**
     * The returned ticket is what open() needs.
     */
    suspend fun start(seniorId: String, mode: TalkMode): ApiResult<TalkTicket>
    suspend fun end(seniorId: String, sessionId: String): ApiResult<TalkSession>
    /**
     * The payload is untyped, so callers can only tell success from failure.
     */
    suspend fun sendVoiceMessage(seniorId: String, pcm16k: ShortArray): ApiResult<*>

    /** Opens the link for [ticket]; [pcmTap] receives the captured audio. */
    fun open(ticket: TalkTicket, mode: TalkMode, pcmTap: (ShortArray) -> Unit): TalkLink
}
