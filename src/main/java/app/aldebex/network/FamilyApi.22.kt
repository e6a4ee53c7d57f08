package app.aldebex.network

import app.aldebex.model.AckSosRequest
import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SosEvent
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

class FamilyApi(private val core: HttpCore) {
    // Acknowledges an SOS for a senior: sends the request with the stored access token, refreshes
    // the token once when the server answers unauthorized, and maps the answer to a result.
    suspend fun ackSos(
        seniorId: String,
        sosId: String,
        request: AckSosRequest,
        idempotencyKey: String? = null
    ): ApiResult<SosEvent> {
        val path = ApiPaths.Family.sosAck(seniorId, sosId)
        // Computed once, so the retry after a refresh sends the same idempotency key as the first
        // attempt.
        val requestKey = key(core, idempotencyKey)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                if (requestKey != null) header("Idempotency-Key", requestKey)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            // The token that was actually sent is kept so the same value is handed to refresh.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A rejected token is refreshed once and the call is repeated with the new token
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // A second unauthorized answer is not refreshed again and ends as a Failure below.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SosEvent>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A success status with an undecodable body is a Failure that keeps the HTTP
                    // status.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
