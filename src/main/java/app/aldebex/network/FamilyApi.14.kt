package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Command
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi(private val core: HttpCore) {

    /** Cancels a command of the given senior. Returns the Command. */
    suspend fun cancelCommand(seniorId: String, commandId: String): ApiResult<Command> {
        val method = HttpMethod.Post
        val path = ApiPaths.Family.commandCancel(
            seniorId,
            commandId
        )
        val query = emptyList<Pair<String, Any?>>()
        // Builds a new request on each call so the retry can carry a different token. With a null
        // token, no Authorization header is sent.
        suspend fun send(token: String?): HttpResponse {
            val client = core.client
            return HttpStatement(
                HttpRequestBuilder().apply {
                    url(core.url(path)); this.method = method
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                    for ((k, v) in query) if (v != null) parameter(k, v)
                }, client
            ).execute()
        }
        return try {
            // The first token is passed to refresh. The retry happens at most once, and only when
            // refresh returns true.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the token once and retry with the new one
            if (response.status == HttpStatusCode.Unauthorized &&
                core.refresh(firstToken)
            ) response = send(core.tokens.get()?.accessToken)
            if (response.status.isSuccess()) {
                // Rethrow cancellation so the coroutine stops, instead of the catch below turning
                // it into a decode Failure.
                try { ApiResult.Success(response.body<Command>()) } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx response whose body cannot be decoded becomes a Failure carrying the
                    // status, not a NetworkError.
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
                }
            } else ApiResult.Failure(core.problemOf(response))
        } catch (e: CancellationException) {
            // Cancellation must propagate; every other exception, including connection errors,
            // becomes NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
