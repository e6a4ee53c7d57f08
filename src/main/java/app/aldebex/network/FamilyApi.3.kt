package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorConfigView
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

class FamilyApi(
    private val core: HttpCore,
) {

    /** Fetches the configuration for a senior. */
    suspend fun config(seniorId: String): ApiResult<SeniorConfigView> {
        val path = ApiPaths.Family.config(seniorId)
        val query: List<Pair<String, Any?>> = emptyList()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Get
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    // Null values are left out of the query.
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and retry with the new access token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Only one retry: a second 401 falls through to Failure. The refresh gets the
                // token that was rejected.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SeniorConfigView>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A body that fails to decode still counts as a server answer, so it becomes a
                    // Failure carrying the HTTP status, not a NetworkError.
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
            // Rethrow cancellation so the catch-all below never turns a cancelled coroutine into a
            // NetworkError.
            throw e
        } catch (e: Exception) {
            // Any other exception, from reading tokens, sending, refreshing or building the
            // problem, ends here.
            ApiResult.NetworkError(e)
        }
    }

}
