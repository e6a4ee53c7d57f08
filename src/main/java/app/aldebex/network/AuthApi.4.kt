package app.aldebex.network

import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

class AuthApi internal constructor(private val core: HttpCore) {

    suspend fun loginWithPassword(request: PasswordLoginRequest): ApiResult<FamilyAuthResponse> {
        val result: ApiResult<FamilyAuthResponse> = try {
            // Password login is sent without a bearer token, so no refresh on 401.
            val response = core.client.request(core.url("/v1/auth/password/login")) {
                method = HttpMethod.Post
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<FamilyAuthResponse>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value, "client.bad_response", "Undecodable response", e.message,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
        // Tokens are stored only after a decoded success, so a failed or undecodable login keeps
        // the previously held tokens.
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }
}
