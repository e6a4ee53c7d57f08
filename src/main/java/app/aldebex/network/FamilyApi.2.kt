package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.DeviceHealth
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
import kotlinx.coroutines.CancellationException

// Sends the call with the stored access token, retries once after a token refresh
// when the server answers unauthorized, and maps the outcome to an ApiResult.
class FamilyApi(private val core: HttpCore) {

    /** Fetches the health report for the given senior's device. */
    suspend fun health(seniorId: String): ApiResult<DeviceHealth> = send(
        method = HttpMethod.Get,
        path = ApiPaths.Family.health(seniorId),
        attemptRefresh = true,
    )

    private suspend inline fun <reified T> send(
        method: HttpMethod,
        path: String,
        query: List<Pair<String, Any?>> = emptyList(),
        attemptRefresh: Boolean,
    ): ApiResult<T> {
        return try {
            val token = core.tokens.get()?.accessToken
            var response = execute(method, path, query, token)
            // An expired access token gets one refresh and one retry.
            if (attemptRefresh && response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                // The retry re-reads the store so it sends the refreshed token, and there is no
                // second refresh: another 401 becomes a Failure.
                response = execute(method, path, query, core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (T::class == Unit::class) {
                // Unit callers skip body decoding entirely. This check needs the reified T.
                ApiResult.Success(Unit as T)
            } else {
                // A body that fails to decode on a 2xx status becomes a Failure carrying that
                // status, not a NetworkError.
                try {
                    ApiResult.Success(response.body<T>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine never turns into a NetworkError.
            // This catch must stay ahead of the Exception catch.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    private suspend fun execute(
        method: HttpMethod,
        path: String,
        query: List<Pair<String, Any?>>,
        token: String?,
    ): HttpResponse = core.client.request(core.url(path)) {
        this.method = method
        // Without a stored token the request goes out with no Authorization header.
        if (token != null) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        header("X-Aldebex-Caps", "talk")
        for ((key, value) in query) {
            // Null query values are left out of the URL rather than sent empty.
            if (value != null) {
                parameter(key, value)
            }
        }
    }
}
