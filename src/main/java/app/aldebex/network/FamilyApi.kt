package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.StatusSummary
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi(private val core: HttpCore) {

    /** Fetches the status summary for the given senior. */
    suspend fun status(seniorId: String): ApiResult<StatusSummary> {
        val path = ApiPaths.Family.status(seniorId)
        return try {
            // With no stored token, the request goes out without an Authorization header.
            val token = core.tokens.get()?.accessToken
            var response = execute(path, token)
            // On 401, refresh the token that was sent and retry once.
            if (response.status == HttpStatusCode.Unauthorized) {
                // When refresh reports failure, the original 401 response stays and is returned as
                // a Failure below.
                if (core.refresh(token)) response = execute(path, core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) return ApiResult.Failure(core.problemOf(response))
            try {
                val body: StatusSummary = response.body()
                ApiResult.Success(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(ProblemDetails.of(response.status.value, code = "client.bad_response",
                    title = "Undecodable response", detail = e.message))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    private suspend fun execute(path: String, token: String?) =
        core.client.get(core.url(path)) {
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            header("X-Aldebex-Caps", "talk")
        }
}
