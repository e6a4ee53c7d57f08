package app.aldebex.network

import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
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

class AuthApi(
    private val core: HttpCore,
) {
    /**
     * `POST /v1/auth/password/register` — registers with a password. On success stores the
     * returned tokens and returns the response.
     */
    suspend fun registerWithPassword(request: PasswordRegisterRequest): ApiResult<FamilyAuthResponse> {
        val method = HttpMethod.Post
        val path = "/v1/auth/password/register"
        // Registration is unauthenticated, so no Authorization header is sent and the 401 retry
        // below never runs.
        val auth = false
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    // Null query values are left out instead of being sent.
                    if (value != null) parameter(key, value)
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        val result: ApiResult<FamilyAuthResponse> = try {
            val firstToken = if (auth) core.tokens.get()?.accessToken else null
            var response = send(firstToken)
            // One retry with a refreshed token when an authenticated call is rejected
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<FamilyAuthResponse>())
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a cancelled coroutine is not reported as a
                    // failure result.
                    throw e
                } catch (e: Exception) {
                    // A 2xx response whose body cannot be decoded becomes a Failure carrying the
                    // real status, not a NetworkError.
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
            // Any other exception thrown while sending the request is reported as a NetworkError.
            ApiResult.NetworkError(e)
        }
        // Tokens are stored only on a decoded success. Failures and network errors leave the
        // stored tokens unchanged.
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }
}
