package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Scope
import app.aldebex.model.StartTalkRequest
import app.aldebex.model.TalkAskRequest
import app.aldebex.model.TalkAvailability
import app.aldebex.model.TalkEndRequest
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkTicket
import io.ktor.http.HttpMethod

/** Family-side talk calls: whether the senior can talk now, sessions, and asking for access. */
class TalkApi internal constructor(private val core: HttpCore) {

    suspend fun availability(seniorId: String): ApiResult<TalkAvailability> =
        core.get(ApiPaths.Talk.availability(seniorId))

    /** Opens a session; the ticket carries the voice channel's token and path. */
    suspend fun start(seniorId: String, mode: TalkMode): ApiResult<TalkTicket> =
        core.post(ApiPaths.Talk.sessions(seniorId)) { jsonBody(StartTalkRequest(mode)) }

    suspend fun end(seniorId: String, sessionId: String): ApiResult<TalkSession> =
        core.request(HttpMethod.Post, ApiPaths.Talk.sessionEnd(seniorId, sessionId)) {
            jsonBody(TalkEndRequest())
        }

    /** Asks the senior for the talk [scopes]; answers the availability after the ask. */
    suspend fun ask(seniorId: String, scopes: List<Scope>): ApiResult<TalkAvailability> =
        core.post(ApiPaths.Talk.ask(seniorId)) { jsonBody(TalkAskRequest(scopes)) }
}
