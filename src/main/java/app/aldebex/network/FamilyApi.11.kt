package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Command
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

internal class FamilyApi(private val core: HttpCore) {

    /**
     * Posts [request] to the senior's commands path and returns the created [Command].
     * Sends the `X-Aldebex-Caps: talk` header and the idempotency key; on a 401 the
     * access token is refreshed and the request is sent once more.
     */
    suspend fun sendCommand(
        seniorId: String,
        request: CreateCommandRequest,
        idempotencyKey: String? = null,
    ): ApiResult<Command> {
        val path = ApiPaths.Family.commands(seniorId)
        // Computed once so the retry after a 401 reuses the same idempotency key.
        val key = core.key(idempotencyKey)
        return try {
            suspend fun send(access: String?): HttpResponse =
                core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    access?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    key?.let { header("Idempotency-Key", it) }
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }

            // Captured once so the token actually sent is the one handed to refresh.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with a fresh token when the server rejects the current one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // A second 401 is not retried again and ends as a Failure.
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Command>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception, including one raised while building the Failure, becomes a
            // NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
