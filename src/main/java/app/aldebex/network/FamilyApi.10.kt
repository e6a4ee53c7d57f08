package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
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

// The events call fetches one page of a senior's events, and retries once after a
// token refresh when the server answers unauthorized.
class FamilyApi internal constructor(private val core: HttpCore) {
    /** One page of a senior's events, optionally filtered by category. */
    suspend fun events(
        seniorId: String,
        categories: Set<EventCategory>,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<Event>> {
        val path = ApiPaths.Family.events(seniorId)
        val categoryFilter =
            if (categories.isNotEmpty()) categories.joinToString(",") { it.name } else null
        val query = page(cursor, limit) + ("categories" to categoryFilter)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Get
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                // Only parameters with a value go into the query string.
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401 this retries once, and only if refresh succeeds. Refresh receives the token
            // that was rejected. The second response is used as it is, even if it is another 401.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Page<Event>>())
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
            // Any other exception, such as connection or timeout errors, becomes NetworkError.
            ApiResult.NetworkError(e)
        }
    }

}
