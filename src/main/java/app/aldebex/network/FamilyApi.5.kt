package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.LocationHistory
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

class FamilyApi(
    private val core: HttpCore,
) {

    /** The location trail of family member [seniorId], optionally bounded by [since] and [until]. */
    suspend fun locationHistory(
        seniorId: String,
        since: Long?,
        until: Long?,
    ): ApiResult<LocationHistory> = try {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.locationHistory(seniorId)
        val query = listOf("since" to since, "until" to until)
        // Kept so the refresh below is told which token the server rejected.
        val firstToken = core.tokens.get()?.accessToken
        var response = core.client.request(core.url(path)) {
            this.method = method
            if (firstToken != null) {
                header(HttpHeaders.Authorization, "Bearer $firstToken")
            }
            header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                // Null bounds are left out of the query entirely.
                if (value != null) parameter(key, value)
            }
        }
        // On an unauthorized reply, refresh the token once and repeat the request.
        if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
            val token = core.tokens.get()?.accessToken
            response = core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) parameter(key, value)
                }
            }
        }
        // A second Unauthorized after the one retry is not retried again and ends up here as a
        // Failure.
        if (!response.status.isSuccess()) {
            ApiResult.Failure(core.problemOf(response))
        } else if (LocationHistory::class == Unit::class) {
            ApiResult.Success(Unit as LocationHistory)
        } else {
            try {
                ApiResult.Success(response.body<LocationHistory>())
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
        // Any other exception, such as a transport error, becomes a NetworkError.
        ApiResult.NetworkError(e)
    }

}
