package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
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

class FamilyApi(private val core: HttpCore) {
    /**
     * GET the media of a senior, optionally filtered by purpose and paged.
     * Sends an authorised request, refreshes the access token once when the server
     * answers Unauthorized, and maps the outcome to an ApiResult.
     */
    suspend fun media(
        seniorId: String,
        purpose: MediaPurpose? = null,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<MediaMeta>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.media(seniorId)
        // A null purpose gives a null value, which is never sent.
        val query = page(cursor, limit) + ("purpose" to purpose?.name)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                // Only parameters with a value are sent.
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retries at most once, and only on 401. If the refresh returns false, the 401 falls
            // through to the Failure branch below.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again because the refresh may have stored a new one.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Page<MediaMeta>>())
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled coroutine stops instead of being
                    // reported as a bad response.
                    throw e
                } catch (e: Exception) {
                    // A body that won't decode still reports the success status code it arrived
                    // with.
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
            // Any other exception from sending, refreshing or mapping the problem ends up here.
            ApiResult.NetworkError(e)
        }
    }
}
