package app.aldebex.network

import app.aldebex.model.AuthTokens
import app.aldebex.model.PasswordChangeRequest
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
import kotlin.Pair

class AuthApi(private val core: HttpCore) {
    /** Change the signed-in account's password. */
    suspend fun changePassword(request: PasswordChangeRequest): ApiResult<Unit> {
        val method = HttpMethod.Post
        val path = "/v1/auth/password/change"
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        // Builds and sends the JSON request, with a bearer token when one is known.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val tokens: AuthTokens? = core.tokens.get()
            val firstToken = tokens?.accessToken
            var response = send(firstToken)
            // Retry once with a fresh token when the server rejects the current one.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Re-reads the store because refresh replaces the tokens; a null token sends the
                // retry without an Authorization header.
                val refreshed: AuthTokens? = core.tokens.get()
                response = send(refreshed?.accessToken)
            }
            if (!response.status.isSuccess()) {
                // Any non-2xx status, including a 401 still present after the single retry,
                // becomes a Failure built from the response.
                ApiResult.Failure(core.problemOf(response))
            } else if (Unit::class == Unit::class) {
                ApiResult.Success(Unit)
            } else {
                try {
                    ApiResult.Success(response.body<Unit>())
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
            ApiResult.NetworkError(e)
        }
    }

}
