package app.aldebex.network

import app.aldebex.model.Link
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.ProblemDetails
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

/*
 * Account-link claim request: sends the claim with the stored access token,
 * refreshes the token once on 401, and maps the response or any failure to an ApiResult.
 */
class MeApi internal constructor(
    private val core: HttpCore,
) {
    /** Claims an account link -> the linked [Link]. */
    suspend fun claimLink(request: LinkClaimRequest, idempotencyKey: String? = null): ApiResult<Link> {
        val method = HttpMethod.Post
        val path = "/v1/links/claim"
        // The key is computed once outside send, so a resend after refresh carries the same
        // Idempotency-Key as the first attempt.
        val key = core.key(idempotencyKey)
        val query = emptyList<Pair<String, Any?>>()

        // Builds and executes the request with the given bearer token.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    // Null query values are omitted rather than sent.
                    if (v != null) parameter(k, v)
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A 401 triggers at most one refresh and one resend. A second 401 is not retried and
            // becomes a Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Link>())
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
