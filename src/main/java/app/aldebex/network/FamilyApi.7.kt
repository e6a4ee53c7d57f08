package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Family endpoints for a senior, such as their safe zones.
 */
class FamilyApi(private val core: HttpCore) {

    /**
     * Creates a safe zone for the senior. Sends an authenticated JSON request,
     * retries once after a token refresh when the server answers unauthorized,
     * and decodes the created zone or the server's problem.
     */
    suspend fun createZone(
        seniorId: String,
        zone: SafeZoneUpsert,
        idempotencyKey: String?,
    ): ApiResult<SafeZone> {
        val path = ApiPaths.Family.zones(seniorId)
        // Resolved once, so the retry sends the same Idempotency-Key as the first attempt.
        val key = core.key(idempotencyKey)
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(zone)
            }
            // One retry with the refreshed token if the first one was rejected.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again after the refresh. If it is null, the retry goes out
                // without an Authorization header.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    if (key != null) header("Idempotency-Key", key)
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(zone)
                }
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SafeZone>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Keeps the real success status, so a 2xx with an unreadable body stays
                    // distinguishable from a server problem.
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
