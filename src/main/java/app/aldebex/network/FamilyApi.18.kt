package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// The cancelProposal operation sends a cancel request with the stored access token, refreshes the
// token and retries once when the server answers unauthorized, then turns the reply into an ApiResult.
class FamilyApi(private val core: HttpCore) {

    /** Cancels the given proposal of a senior. */
    suspend fun cancelProposal(seniorId: String, proposalId: String): ApiResult<Proposal> {
        val path = ApiPaths.Family.proposalCancel(seniorId, proposalId)
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response: HttpResponse = core.client.request(core.url(path)) {
                method = HttpMethod.Post
                // With no stored token, the request goes out without Authorization.
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                header("X-Aldebex-Caps", "talk")
            }
            // Rejected token: refresh it once and repeat the call with the new one
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Read the token again because refresh replaced it; there is only one retry, so a
                // second 401 ends as Failure.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                }
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Proposal>())
                } catch (e: CancellationException) {
                    // Rethrow so coroutine cancellation propagates instead of being reported as an
                    // undecodable body.
                    throw e
                } catch (e: Exception) {
                    // A success status with an unreadable body is a Failure that keeps the status
                    // code, not a NetworkError.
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
            // Cancellation must escape the generic catch below, or a cancelled call would surface
            // as NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
