package app.aldebex.network

import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class AuthApi(private val core: HttpCore) {

    // --- Auth ----------------------------------------------------------------

    suspend fun requestChallenge(publicKey: String): ApiResult<ChallengeDto> =
        core.noAuth<ChallengeDto>(HttpMethod.Post, "/v1/auth/challenge") {
            setBody(ChallengeRequestDto(publicKey))
        }

    suspend fun verify(
        publicKey: String,
        signature: String,
        deviceId: String,
        challengeId: String,
        inviteCode: String?,
    ): ApiResult<TokenDto> =
        core.noAuth<TokenDto>(HttpMethod.Post, "/v1/auth/verify") {
            setBody(
                VerifyRequestDto(
                    publicKey = publicKey,
                    signature = signature,
                    deviceId = deviceId,
                    challengeId = challengeId,
                    inviteCode = inviteCode,
                ),
            )
        }

    /**
     * POST /v1/auth/logout. Retries once after a token refresh when the server answers
     * unauthorized, then clears the stored tokens whatever the result.
     */
    suspend fun logout(): ApiResult<Unit> {
        val path = "/v1/auth/logout"

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
            }

        val result: ApiResult<Unit> = try {
            // With no stored token the request goes out without an Authorization header.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // At most one retry. The retry reads the token again, because a successful refresh
            // replaces the stored one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported as NetworkError, so the caller's
            // coroutine still stops. This skips the token clearing below, and the tokens stay
            // stored.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
        // Runs after Failure and NetworkError too, so local logout happens even when the server
        // call fails.
        core.tokens.set(null)
        return result
    }

}
