package app.aldebex.network

import app.aldebex.model.ApiPaths
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

public class MeApi internal constructor(private val core: HttpCore) {
    /**
     * leaveLink sends a DELETE for the link with the current bearer token. On an
     * Unauthorized answer it refreshes the token once and sends again. The response
     * body is not read, so the success type is [Unit].
     */
    public suspend fun leaveLink(linkId: String): ApiResult<Unit> {
        val path = ApiPaths.Me.link(linkId)
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                method = HttpMethod.Delete
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
            }
            // The retry happens at most once. If refresh returns false, the original Unauthorized
            // response falls through to Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again so the retry uses whatever refresh stored.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Delete
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                }
            }
            // Any non-2xx status, including a second Unauthorized, becomes Failure.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
