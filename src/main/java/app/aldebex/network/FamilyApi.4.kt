package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.LocationSummary
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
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
     * The last-known location of the senior. Bearer auth with one forced-refresh retry on 401.
     */
    suspend fun location(seniorId: String): ApiResult<LocationSummary> = try {
        val path = ApiPaths.Family.location(seniorId)
        val query = emptyList<Pair<String, Any?>>()

        val firstToken = core.tokens.get()?.accessToken
        var resp = HttpStatement(
            HttpRequestBuilder().apply {
                url(core.url(path))
                this.method = HttpMethod.Get
                // With no stored token the request still goes out, just without Authorization.
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                // Client capabilities header.
                header("X-Aldebex-Caps", "talk")
                for ((name, value) in query) if (value != null) parameter(name, value)
            },
            core.client,
        ).execute()

        // Retries at most once, and only when the refresh call reports success; the token that got
        // the 401 is passed along with it.
        if (resp.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
            // The token is read again after the refresh so the retry carries the new one rather
            // than the rejected one.
            val token = core.tokens.get()?.accessToken
            resp = HttpStatement(
                HttpRequestBuilder().apply {
                    url(core.url(path))
                    this.method = HttpMethod.Get
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    // Client capabilities header.
                    header("X-Aldebex-Caps", "talk")
                    for ((name, value) in query) if (value != null) parameter(name, value)
                },
                core.client,
            ).execute()
        }

        if (resp.status.isSuccess()) {
            try {
                ApiResult.Success(resp.body<LocationSummary>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(resp.status.value, "client.bad_response", "Undecodable response", e.message),
                )
            }
        } else {
            ApiResult.Failure(core.problemOf(resp))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult.NetworkError(e)
    }
}
