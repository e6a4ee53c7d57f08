package app.aldebex.network

import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.OtpVerifyRequest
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
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass

class AuthApi(private val core: HttpCore) {

    /**
     * Verifies a one-time password, mapping every outcome into an [ApiResult].
     * Failures are delivered as values, never thrown; on success the returned
     * tokens are stored.
     */
    suspend fun verifyOtp(request: OtpVerifyRequest): ApiResult<FamilyAuthResponse> {
        val httpMethod = HttpMethod.Post
        val path = "/v1/auth/otp/verify"
        val auth = false
        val query = emptyList<Pair<String, Any?>>()

        // A function, so a retry rebuilds the whole request with the newer token.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = httpMethod
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    // Null query values are left out of the URL.
                    if (value != null) parameter(key, value)
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        val result: ApiResult<FamilyAuthResponse> = try {
            // With auth false, no Authorization header is sent and the refresh retry below never
            // runs.
            val firstToken = if (auth) core.tokens.get()?.accessToken else null
            var response = send(firstToken)
            // An authenticated call that gets 401 refreshes the token once and is sent again.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            val bodyClass: KClass<*> = FamilyAuthResponse::class
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (bodyClass == Unit::class) {
                // Unit-typed replies carry no body to decode.
                ApiResult.Success(Unit as FamilyAuthResponse)
            } else {
                try {
                    ApiResult.Success(response.body<FamilyAuthResponse>())
                } catch (e: CancellationException) {
                    // CancellationException is itself an Exception, so it is rethrown first;
                    // otherwise a cancelled coroutine would be reported as a decode failure.
                    throw e
                } catch (e: Exception) {
                    // A success status with an undecodable body becomes a Failure carrying that
                    // status, not a NetworkError.
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response",
                        "Undecodable response", e.message))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of becoming a NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }

        // Tokens are stored only on Success; a Failure or NetworkError leaves the stored tokens
        // untouched.
        if (result is ApiResult.Success) {
            core.tokens.set(result.value.tokens)
        }
        return result
    }
}
