package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Command
import app.aldebex.model.ProblemDetails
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

/**
 * Family-side REST endpoints.
 *
 * Auth: `Authorization: Bearer <access_token>`.
 */
class FamilyApi(private val core: HttpCore) {

    /** `GET` of a single command of a senior. */
    suspend fun command(seniorId: String, commandId: String): ApiResult<Command> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.command(seniorId, commandId)
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                // Without a token the request goes out unauthenticated, and a 401 still attempts a
                // refresh.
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
            // The rejected token is kept so that refresh is told which token failed.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and retry with the new access token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Command>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The HTTP status is kept, which tells a body that would not decode apart from
                    // a failed request.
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
            // Any other exception, including one thrown during refresh, becomes NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
