/*
 * Wraps two public system endpoints in typed results, using the shared HttpCore for its client,
 * URL builder, token store, refresh call and problem mapper. Each method sends one request and
 * retries once only when an authenticated call gets a 401 and the refresh succeeds. It then maps
 * the outcome: a non-2xx status becomes Failure with the server's problem, a 2xx body that fails
 * to decode becomes Failure with code client.bad_response, and any other thrown exception becomes
 * NetworkError. Coroutine cancellation is rethrown at both levels, so it never turns into a
 * result.
 */
package app.aldebex.network

import app.aldebex.model.AppConfig
import app.aldebex.model.HealthStatus
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * System endpoints: the `/health` liveness probe and the `/v1/config` app configuration.
 */
class SystemApi internal constructor(private val core: HttpCore) {

    /**
     * Liveness probe. `GET /health`, sent without a bearer.
     */
    suspend fun health(): ApiResult<HealthStatus> {
        val method = HttpMethod.Get
        val path = "/health"
        // Public route: no bearer is attached, so a 401 is never retried after a refresh.
        val auth = false
        val query = emptyList<Pair<String, Any?>>()
        return try {
            // With auth false this is always null, so no Authorization header is set and
            // X-Aldebex-Caps is the only header added.
            val firstToken = if (auth) core.tokens.get()?.accessToken else null
            var response = core.client.request(core.url(path)) {
                this.method = method
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                header("X-Aldebex-Caps", "talk")
                // Null values are skipped, so an optional parameter never reaches the URL; the
                // list is empty here, so no query string is added.
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
            }
            // Because auth is false this condition short-circuits and the retry never runs;
            // otherwise it hands refresh the token that the first request carried.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                    for ((k, v) in query) {
                        if (v != null) parameter(k, v)
                    }
                }
            }
            // Any status outside 200–299 becomes a Failure built by core.problemOf from the
            // response, including a 401 left after a refused refresh.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<HealthStatus>())
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    // The status stays the real success code, for example 200, while
                    // client.bad_response and the exception message show that decoding the body
                    // failed.
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // Connection, timeout and other transport exceptions end here instead of propagating
            // to the caller.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * App config. `GET /v1/config`, sent without a bearer.
     */
    suspend fun config(): ApiResult<AppConfig> {
        val method = HttpMethod.Get
        val path = "/v1/config"
        // Public route: no bearer is attached, so a 401 is never retried after a refresh.
        val auth = false
        val query = emptyList<Pair<String, Any?>>()
        return try {
            val firstToken = if (auth) core.tokens.get()?.accessToken else null
            var response = core.client.request(core.url(path)) {
                this.method = method
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
            }
            // This follows the same single-retry rule as health; with auth false the request is
            // sent exactly once.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                    for ((k, v) in query) {
                        if (v != null) parameter(k, v)
                    }
                }
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A payload that cannot be read as AppConfig throws here and becomes the
                    // bad_response Failure below.
                    ApiResult.Success(response.body<AppConfig>())
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
