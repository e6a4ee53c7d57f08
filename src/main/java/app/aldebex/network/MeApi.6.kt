package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SetupPackCreated
import app.aldebex.model.SetupPackRequest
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

class MeApi internal constructor(private val core: HttpCore) {

    /** `POST /v1/setup-packs` */
    suspend fun createSetupPack(request: SetupPackRequest, idempotencyKey: String?): ApiResult<SetupPackCreated> {
        // Resolved once so a retried request sends the same Idempotency-Key as the first.
        val key = core.key(idempotencyKey)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url("/v1/setup-packs")) {
                method = HttpMethod.Post
                // Without a token, no Authorization header is sent.
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // An unauthorized reply is retried once if the token could be refreshed.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again so the retry uses the refreshed one.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // A success status whose body cannot be decoded becomes a Failure carrying that
                // status, not a NetworkError.
                try {
                    ApiResult.Success(response.body<SetupPackCreated>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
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
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
