package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SetupPackSummary
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class MeApi(private val core: HttpCore) {

    // Fetches the setup packs; on 401 the token is refreshed and the request is sent once more.
    suspend fun setupPacks(): ApiResult<List<SetupPackSummary>> {
        val path = "/v1/setup-packs"
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request {
                url(core.url(path))
                method = HttpMethod.Get
                // With no stored token the request is sent without an Authorization header.
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) v?.let { parameter(k, it) }
            }

        return try {
            var token = core.tokens.get()?.accessToken
            var response = send(token)
            // If refresh returns false, the 401 itself becomes a Failure below; there is never a
            // second retry.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                token = core.tokens.get()?.accessToken
                response = send(token)
            }
            when {
                response.status.isSuccess() ->
                    try {
                        ApiResult.Success(response.body<List<SetupPackSummary>>())
                    } catch (cancellation: CancellationException) {
                        // Rethrown so coroutine cancellation propagates instead of being reported
                        // as a decoding Failure.
                        throw cancellation
                    } catch (t: Exception) {
                        // A 2xx whose body cannot be decoded is a Failure carrying the real
                        // status, not a NetworkError.
                        ApiResult.Failure(
                            ProblemDetails.of(
                                response.status.value,
                                "client.bad_response",
                                "Undecodable response",
                                t.message
                            )
                        )
                    }
                else -> ApiResult.Failure(core.problemOf(response))
            }
        } catch (cancellation: CancellationException) {
            // Cancellation must escape here too, or NetworkError would swallow it.
            throw cancellation
        } catch (t: Exception) {
            ApiResult.NetworkError(t)
        }
    }
}
