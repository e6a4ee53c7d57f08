package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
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

class FamilyApi(private val core: HttpCore) {

    /**
     * Sends a proposal for a senior. On 401 the tokens are refreshed once and the
     * request is sent again; the reply is decoded into a [Proposal].
     */
    suspend fun propose(
        seniorId: String,
        request: CreateProposalRequest,
        idempotencyKey: String?,
    ): ApiResult<Proposal> {
        val method = HttpMethod.Post
        val path = ApiPaths.Family.proposals(seniorId)
        // Computed once, so the first send and the resend after a refresh carry the same
        // Idempotency-Key.
        val key = key(core, idempotencyKey)
        val retry = true
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                // With no stored access token the request goes out without Authorization.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retry once with fresh tokens when the access token was rejected.
            if (retry && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Only one resend happens; if it also gets 401, that reply falls through to
                // Failure.
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    val proposal: Proposal = response.body()
                    ApiResult.Success(proposal)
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
            ApiResult.NetworkError(e)
        }
    }
}
