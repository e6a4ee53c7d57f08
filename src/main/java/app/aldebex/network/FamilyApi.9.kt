package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.AuthTokens
import app.aldebex.model.ProblemDetails
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi internal constructor(
    private val core: HttpCore,
) {

    /**
     * Deletes a zone of the given senior. After a 401 the request is sent once more with a fresh
     * token if the refresh succeeds; a non-success status becomes [ApiResult.Failure] and any
     * other exception (except cancellation) becomes [ApiResult.NetworkError].
     */
    suspend fun deleteZone(seniorId: String, zoneId: String): ApiResult<Unit> {
        val method = HttpMethod.Delete
        val path = ApiPaths.Family.zone(seniorId, zoneId)
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            // With no stored token the request goes out unauthenticated.
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                // Null query values are left out of the request entirely.
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            val firstTokens: AuthTokens? = core.tokens.get()
            val firstToken = firstTokens?.accessToken
            var response = send(firstToken)
            // Only one retry is made; if the second response is also 401 or the refresh fails,
            // that response falls through to Failure. The token that was rejected is passed to the
            // refresh.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val tokens: AuthTokens? = core.tokens.get()
                // The token is read again so the retry carries whatever the refresh left in
                // core.tokens.
                response = send(tokens?.accessToken)
            }
            if (!response.status.isSuccess()) {
                val details: ProblemDetails = core.problemOf(response)
                ApiResult.Failure(details)
            } else {
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being turned into
            // NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
