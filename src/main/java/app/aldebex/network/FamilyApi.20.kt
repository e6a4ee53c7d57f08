package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi internal constructor(private val core: HttpCore) {

    /**
     * 家族メッセージを一覧で取得する。
     *
     * @param seniorId メッセージを取得する高齢者のID
     * @param cursor ページネーション用カーソル。先頭ページを取得する場合はnull。
     * @param limit 1ページあたりの最大件数。
     * @return 成功時は `Page<FamilyMessage>`、失敗時はProblem Detailsを含む [ApiResult.Failure]、通信エラー時は [ApiResult.NetworkError]
     */
    suspend fun messages(
        seniorId: String,
        cursor: String?,
        limit: Int?
    ): ApiResult<Page<FamilyMessage>> = try {
        val query = page(cursor, limit)
        val path = ApiPaths.Family.messages(seniorId)
        // The token actually sent is kept so the same value can be passed to refresh on a 401.
        val token = core.tokens.get()?.accessToken
        var response = core.client.prepareRequest {
            url(core.url(path))
            method = HttpMethod.Get
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            header("X-Aldebex-Caps", "talk")
            // Null values are skipped, so a null cursor or limit leaves that parameter out of the
            // query.
            query.forEach { (k, v) -> v?.let { parameter(k, it) } }
        }.execute()
        // On 401, refresh the token once and resend the request with the new one.
        if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
            // The token is read again after refresh. If none is stored, the retry goes out without
            // an Authorization header.
            val retry = core.tokens.get()?.accessToken
            response = core.client.prepareRequest {
                url(core.url(path))
                method = HttpMethod.Get
                retry?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                query.forEach { (k, v) -> v?.let { parameter(k, it) } }
            }.execute()
        }
        when {
            // A second 401 from the retry ends up here as a Failure, so there is at most one
            // refresh per call.
            !response.status.isSuccess() -> ApiResult.Failure(core.problemOf(response))
            else -> try {
                ApiResult.Success(response.body<Page<FamilyMessage>>())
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
