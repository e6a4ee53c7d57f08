package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Command
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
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
     * Lists a senior's commands. Sends an authorised GET, refreshes the session once
     * when the server rejects the token, and turns the reply into a page of commands
     * or a failure result.
     */
    suspend fun commands(
        seniorId: String,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<Command>> {
        val path = ApiPaths.Family.commands(seniorId)
        val query = page(cursor, limit)

        suspend fun send(access: String?): HttpResponse =
            HttpStatement(HttpRequestBuilder().apply {
                url(core.url(path))
                method = HttpMethod.Get
                if (access != null) {
                    header(HttpHeaders.Authorization, "Bearer $access")
                }
                // Capability header sent with every request.
                header("X-Aldebex-Caps", "talk")
                // Query entries with null values are left off the URL.
                query.forEach { (name, value) -> if (value != null) parameter(name, value) }
            }, core.client).execute()

        return try {
            val access = core.tokens.get()?.accessToken
            val first = send(access)
            // Only a 401 leads to a retry, and only when refresh reports success; the retry
            // happens once, so a second 401 falls through as a failure.
            val response = if (first.status == HttpStatusCode.Unauthorized && core.refresh(access)) {
                // The token is read again here so the retry carries whatever refresh stored, not
                // the rejected one.
                send(core.tokens.get()?.accessToken)
            } else {
                first
            }

            if (response.status.isSuccess()) {
                val page = try {
                    response.body<Page<Command>>()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A success status with an unreadable body is returned as a failure carrying
                    // that status, not as a network error.
                    return ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
                }
                ApiResult.Success(page)
            } else {
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
