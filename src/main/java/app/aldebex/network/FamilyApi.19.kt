package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.FamilyMessage
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SendMessageRequest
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

    // Posts a message to the senior's family thread. On 401 the token is refreshed
    // once and the request is sent again; the outcome is mapped to an ApiResult.
    suspend fun sendMessage(
        seniorId: String,
        request: SendMessageRequest,
        idempotencyKey: String? = null,
    ): ApiResult<FamilyMessage> =
        try {
            val path = ApiPaths.Family.messages(seniorId)
            // The key is resolved once, outside send, so a retry after refresh carries the same
            // Idempotency-Key and the server can treat both posts as one.
            val key = key(core, idempotencyKey)

            suspend fun send(token: String?): HttpResponse = core.client.request(core.url(path)) {
                method = HttpMethod.Post
                // With no stored token the request goes out without Authorization and may come
                // back 401.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Refresh receives the token that was rejected. Only one retry is made, and the second
            // response is mapped whatever its status.
            if (response.status == HttpStatusCode.Unauthorized &&
                core.refresh(firstToken)
            ) {
                response = send(core.tokens.get()?.accessToken)
            }

            when {
                response.status.isSuccess() ->
                    try {
                        ApiResult.Success(response.body<FamilyMessage>())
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
                else -> ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }

}
