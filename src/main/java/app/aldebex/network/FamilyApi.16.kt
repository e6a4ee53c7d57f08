package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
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

class FamilyApi internal constructor(private val core: HttpCore) {

    // --- Care proposals ------------------------------------------------

    suspend fun proposals(seniorId: String, status: ProposalStatus? = null): ApiResult<List<Proposal>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.proposals(seniorId)
        // A null status is skipped when sending, so no status parameter goes out.
        val query = listOf("status" to status?.name)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A rejected token is refreshed once and the request sent again.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The retry reads the token stored by the refresh, not firstToken. A second 401 is
                // not retried and becomes a Failure.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<List<Proposal>>())
                } catch (e: CancellationException) {
                    // Rethrown so cancellation stops the coroutine instead of being reported as a
                    // bad response.
                    throw e
                } catch (e: Exception) {
                    // A success status with an undecodable body becomes a Failure carrying that
                    // status, not a NetworkError.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation during sending or refresh is rethrown too. Any other exception becomes
            // a NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
