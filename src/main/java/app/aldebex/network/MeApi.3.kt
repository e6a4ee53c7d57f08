package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorSummary
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class MeApi(private val core: HttpCore) {
    /**
     * Loads the seniors of the signed-in user. Sends an authenticated GET, retries once after
     * a token refresh when the server answers unauthorized, and turns the reply into a list of
     * seniors or a failure result.
     */
    suspend fun seniors(): ApiResult<List<SeniorSummary>> {
        val method = HttpMethod.Get
        val path = "/v1/me/seniors"
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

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
            }

        return try {
            // With no stored token the request goes out without an Authorization header.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with the refreshed token when the first one was rejected.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Reads the store again, because the refresh replaced the token. A second
                // unauthorized reply is not retried and ends as a failure.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<List<SeniorSummary>>())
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
            // Cancellation must propagate too; any other exception, including one thrown by the
            // refresh, becomes a network error.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
