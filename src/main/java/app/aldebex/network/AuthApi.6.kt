package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.SeniorRegistrationResponse
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException

class AuthApi(private val core: HttpCore) {

    /**
     * Registers a new senior without an access token and, on success, stores
     * the tokens returned by the server.
     */
    suspend fun registerSenior(
        request: SeniorRegistrationRequest,
        idempotencyKey: String?,
    ): ApiResult<SeniorRegistrationResponse> {
        val path = "/v1/seniors"
        val key = core.key(idempotencyKey)

        suspend fun send(): HttpResponse = core.client.request {
            url(core.url(path))
            method = HttpMethod.Post
            // A null key omits the header entirely.
            key?.let { header("Idempotency-Key", it) }
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(request)
        }

        val result: ApiResult<SeniorRegistrationResponse> = try {
            val response = send()
            when {
                !response.status.isSuccess() -> ApiResult.Failure(core.problemOf(response))
                else -> try {
                    ApiResult.Success(response.body<SeniorRegistrationResponse>())
                } catch (e: CancellationException) {
                    // Cancellation must be rethrown before the generic catch below, or a cancelled
                    // coroutine would be reported as a Failure and keep running.
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that cannot be decoded still becomes a Failure carrying the real
                    // HTTP status, not a NetworkError.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Anything thrown while sending, or while reading the problem body, is reported as
            // NetworkError.
            ApiResult.NetworkError(e)
        }

        // Tokens are stored only on Success, so a failed or undecodable registration leaves the
        // stored tokens unchanged.
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }

    /**
     * Refreshes the session using the currently stored access token.
     */
    suspend fun refreshSession(): Boolean = core.refresh(core.tokens.get()?.accessToken)
}
