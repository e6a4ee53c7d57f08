package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import io.ktor.client.call.body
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

class FamilyApi(private val core: HttpCore) {

    /**
     * Loads one proposal with an authorised GET. On an unauthorised answer the session is
     * refreshed once and the request is repeated with the new token.
     */
    suspend fun proposal(seniorId: String, proposalId: String): ApiResult<Proposal> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.proposal(seniorId, proposalId)
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            // Pairs with a null value are left out of the URL entirely.
            for ((key, value) in query) {
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retries at most once, and only on 401. If refresh returns false, the original 401
            // response goes on to the failure branch below.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Reads the token store again to pick up the refreshed token. If it is now empty,
                // the retry goes out with no Authorization header.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Proposal>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A successful status whose body cannot be read as a Proposal.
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
            // Rethrown so coroutine cancellation propagates instead of being reported as a
            // NetworkError.
            throw e
        } catch (e: Exception) {
            // Any other throw, including one from core.refresh, ends up here rather than as a
            // Failure.
            ApiResult.NetworkError(e)
        }
    }
}
