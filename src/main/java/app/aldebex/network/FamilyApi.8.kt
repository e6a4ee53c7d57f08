package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi internal constructor(
    private val core: HttpCore,
) {

    /**
     * Updates a safe zone of a senior with a PUT request carrying [zone] as JSON.
     * When the server answers unauthorized, the access token is refreshed and the request
     * is sent once more. Replies the decoded [SafeZone], a problem on an error status or an
     * undecodable reply, or a network error.
     */
    suspend fun updateZone(
        seniorId: String,
        zoneId: String,
        zone: SafeZoneUpsert,
    ): ApiResult<SafeZone> {
        val method = HttpMethod.Put
        val path = ApiPaths.Family.zone(seniorId, zoneId)
        val query = emptyList<Pair<String, Any?>>()

        // A local function so the retry rebuilds the whole request, body included.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    // Null query values are left out of the URL; here the list is empty, so no
                    // parameters are added.
                    if (value != null) {
                        parameter(key, value)
                    }
                }
                contentType(ContentType.Application.Json)
                setBody(zone)
            }

        return try {
            // The token from the first attempt is kept so that the same value is passed to refresh
            // after an unauthorized answer.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A single retry with the refreshed token after an unauthorized answer
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again after the refresh; if none is stored, the retry goes out
                // without an Authorization header.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // Decoding has its own catch so an unreadable success body becomes a Failure
                // carrying the status code rather than a NetworkError.
                try {
                    ApiResult.Success(response.body<SafeZone>())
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
            // Rethrown before the generic catch so that coroutine cancellation propagates instead
            // of being reported as a NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
