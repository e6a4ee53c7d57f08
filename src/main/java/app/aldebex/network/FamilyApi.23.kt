package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SosEvent
import io.ktor.client.call.body
import io.ktor.client.request.header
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

public class FamilyApi internal constructor(private val core: HttpCore) {

    /**
     * Marks an SOS event of a senior as resolved. Sends the request with the stored access token,
     * refreshes the token once on 401 and retries, then maps the response to an [ApiResult].
     */
    public suspend fun resolveSos(
        seniorId: String,
        sosId: String,
        request: ResolveSosRequest,
        idempotencyKey: String?,
    ): ApiResult<SosEvent> {
        val path = ApiPaths.Family.sosResolve(seniorId, sosId)
        // Computed once outside sendOnce, so the retry after a refresh carries the same
        // Idempotency-Key as the first attempt.
        val key = key(core, idempotencyKey)

        suspend fun sendOnce(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = sendOnce(firstToken)
            // One retry with a fresh token after the server rejected the first one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Re-read after refresh. A second 401 is not retried again and ends up as a
                // Failure below.
                response = sendOnce(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SosEvent>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx whose body does not decode into SosEvent is reported with the real
                    // status code, not as a network error.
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
            // Any other exception, including one from sending or refreshing, becomes NetworkError.
            ApiResult.NetworkError(e)
        }
    }

}
