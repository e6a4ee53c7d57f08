package app.aldebex.network

import app.aldebex.model.FamilyUser
import app.aldebex.model.ProblemDetails
import app.aldebex.model.UpdateMeRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf

/** `/me` endpoints. */
class MeApi internal constructor(private val core: HttpCore) {

    /** PATCH /v1/me — update the current user. */
    suspend fun updateMe(request: UpdateMeRequest): ApiResult<FamilyUser> {
        val method = HttpMethod.Patch
        val path = "/v1/me"
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        // Builds the authenticated JSON request for the given access token.
        fun statement(token: String?): HttpStatement {
            // A new builder is made for each attempt, so the retry carries the refreshed token.
            val builder = HttpRequestBuilder().apply {
                url(core.url(path))
                this.method = method
                // With no stored token the request goes out without an Authorization header.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            return HttpStatement(builder, core.client)
        }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response: HttpResponse = statement(firstToken).execute()
            // On 401, refresh once and retry with the new token.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Only one retry is made: a second 401 goes on to the failure branch, and when
                // refresh reports false the first 401 is returned as is.
                val token = core.tokens.get()?.accessToken
                response = statement(token).execute()
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    val info = TypeInfo(FamilyUser::class, typeOf<FamilyUser>())
                    ApiResult.Success(response.call.bodyNullable(info) as FamilyUser)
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
