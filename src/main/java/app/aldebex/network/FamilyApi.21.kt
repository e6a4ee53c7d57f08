package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SosEvent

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
import io.ktor.util.reflect.TypeInfo
import java.util.concurrent.CancellationException

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * 見守り側 (家族) 向けの API 群。
 */
class FamilyApi(
    private val core: HttpCore,
) {
    /**
     * [seniorId] の SOS 履歴をページ単位で読む。
     * 401 が返ったときはトークンを更新できれば一度だけ送り直す。
     */
    suspend fun sosHistory(seniorId: String, cursor: String? = null, limit: Int? = null): ApiResult<Page<SosEvent>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.sos(seniorId)
        val query = page(cursor, limit)
        val retryOnUnauthorized = true

        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            // 共有任意スコープ `talk` を申告する
            builder.header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                // Null query values are left out of the URL, not sent as empty values.
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retries at most once, and only if the refresh succeeds; a second 401 falls through
            // to Failure. The old token goes to refresh so it can compare it with the current one.
            if (retryOnUnauthorized && response.status == HttpStatusCode.Unauthorized &&
                core.refresh(firstToken)
            ) {
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    val call = response.call
                    val kotlinClass = Page::class
                    // If the full generic type cannot be built, decoding falls back to the raw
                    // Page class alone.
                    val type: KType? = try {
                        typeOf<Page<SosEvent>>()
                    } catch (e: Throwable) {
                        null
                    }
                    val body = call.bodyNullable(TypeInfo(kotlinClass, type)) as Page<SosEvent>
                    ApiResult.Success(body)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A body that fails to decode counts as Failure with the real HTTP status, not
                    // as NetworkError.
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
            // Other errors, including ones from refresh or problemOf, become NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
