/*
 * AuthApi sends the sign-in, registration, password and logout requests over core.client and turns
 * every outcome into an ApiResult value. A non-2xx status becomes Failure built by core.problemOf,
 * a 2xx body that cannot be decoded becomes Failure with code client.bad_response and the real
 * status, and any other exception becomes NetworkError. CancellationException is always rethrown
 * so coroutine cancellation still propagates. Calls with a bearer token read it from core.tokens
 * and, on a 401, call core.refresh with the token that was sent, then resend once with whatever
 * token is stored afterwards. Sign-in and registration calls write the returned tokens into
 * core.tokens on success and logout clears them, so later authenticated calls depend on these
 * having run first.
 */
package app.aldebex.network

import app.aldebex.model.AuthTokens
import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.OtpRequest
import app.aldebex.model.OtpRequested
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.PasswordChangeRequest
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.SeniorRegistrationResponse
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.Pair
import kotlin.reflect.KClass
import kotlinx.coroutines.CancellationException

/**
 * Keeps no state of its own: the client, URL building, token store and refresh all come from core,
 * so instances built on the same core see the same stored tokens.
 */
class AuthApi(private val core: HttpCore) {
    /** POST /v1/auth/otp — requests a one-time code for the phone; sent without a bearer token. */
    suspend fun requestOtp(phone: String): ApiResult<OtpRequested> = try {
        val response = core.client.request {
            url(core.url("/v1/auth/otp"))
            method = HttpMethod.Post
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(OtpRequest(phone))
        }
        // Any non-2xx status is handed to core.problemOf and the body is never decoded as
        // OtpRequested.
        if (!response.status.isSuccess()) {
            ApiResult.Failure(core.problemOf(response))
        } else try {
            // Decoding sits in its own try so a malformed 2xx body is reported as Failure with
            // that status (for example 200 with client.bad_response) rather than as NetworkError.
            ApiResult.Success(response.body<OtpRequested>())
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown before the generic
            // catch or a cancelled coroutine would come back as a result value.
            throw e
        } catch (e: Exception) {
            ApiResult.Failure(
                ProblemDetails.of(
                    response.status.value,
                    "client.bad_response",
                    "Undecodable response",
                    e.message,
                ),
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Exceptions raised while sending, before any status is known, end up here as
        // NetworkError.
        ApiResult.NetworkError(e)
    }

    /**
     * Verifies a one-time password, mapping every outcome into an [ApiResult].
     * Failures are delivered as values, never thrown; on success the returned
     * tokens are stored.
     */
    suspend fun verifyOtp(request: OtpVerifyRequest): ApiResult<FamilyAuthResponse> {
        val httpMethod = HttpMethod.Post
        val path = "/v1/auth/otp/verify"
        // With auth false the first token is null and the 401 retry is skipped, so a 401 from
        // verification goes straight to Failure.
        val auth = false
        // An empty query list means the loop in send adds no URL parameters.
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = httpMethod
                // Without a token no Authorization header is sent at all rather than an empty one.
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    // Query entries whose value is null are left out of the URL instead of being
                    // sent as text.
                    if (value != null) parameter(key, value)
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        val result: ApiResult<FamilyAuthResponse> = try {
            val firstToken = if (auth) core.tokens.get()?.accessToken else null
            // The response is a var because the refresh branch may replace it with the resent
            // request's response.
            var response = send(firstToken)
            // An authenticated call that gets 401 refreshes the token once and is sent again.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            val bodyClass: KClass<*> = FamilyAuthResponse::class
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (bodyClass == Unit::class) {
                // Unit-typed replies carry no body to decode.
                ApiResult.Success(Unit as FamilyAuthResponse)
            } else {
                try {
                    ApiResult.Success(response.body<FamilyAuthResponse>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response",
                        "Undecodable response", e.message))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }

        // Failure and NetworkError leave any previously stored tokens in place; only a decoded
        // Success overwrites them.
        if (result is ApiResult.Success) {
            core.tokens.set(result.value.tokens)
        }
        return result
    }

    /**
     * `POST /v1/auth/password/register` — registers with a password. On success stores the
     * returned tokens and returns the response.
     */
    suspend fun registerWithPassword(request: PasswordRegisterRequest): ApiResult<FamilyAuthResponse> {
        val method = HttpMethod.Post
        val path = "/v1/auth/password/register"
        val auth = false
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                // The local val named method shadows the builder's property, so the this.
                // qualifier is what sets the HTTP method on the request.
                this.method = method
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) parameter(key, value)
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        val result: ApiResult<FamilyAuthResponse> = try {
            val firstToken = if (auth) core.tokens.get()?.accessToken else null
            var response = send(firstToken)
            // One retry with a refreshed token when an authenticated call is rejected
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<FamilyAuthResponse>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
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
            ApiResult.NetworkError(e)
        }
        // The store is written after the try, so a store exception is not turned into NetworkError
        // but propagates to the caller.
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }

    /**
     * POSTs the credentials as JSON with no bearer token and, like the other sign-in calls, stores
     * the returned tokens only when the body decodes.
     */
    suspend fun loginWithPassword(request: PasswordLoginRequest): ApiResult<FamilyAuthResponse> {
        val result: ApiResult<FamilyAuthResponse> = try {
            // Password login is sent without a bearer token, so no refresh on 401.
            val response = core.client.request(core.url("/v1/auth/password/login")) {
                method = HttpMethod.Post
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Wrong credentials arrive as a non-2xx status and are returned as Failure from
            // core.problemOf; stored tokens are left untouched.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<FamilyAuthResponse>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value, "client.bad_response", "Undecodable response", e.message,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }

    /** Change the signed-in account's password. */
    suspend fun changePassword(request: PasswordChangeRequest): ApiResult<Unit> {
        val method = HttpMethod.Post
        val path = "/v1/auth/password/change"
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        // Builds and sends the JSON request, with a bearer token when one is known.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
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

        // Unlike the sign-in calls, a successful change does not touch core.tokens.
        return try {
            // The stored access token is sent when present; with nothing stored the first request
            // goes out without an Authorization header.
            val tokens: AuthTokens? = core.tokens.get()
            val firstToken = tokens?.accessToken
            var response = send(firstToken)
            // Retry once with a fresh token when the server rejects the current one.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val refreshed: AuthTokens? = core.tokens.get()
                response = send(refreshed?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (Unit::class == Unit::class) {
                ApiResult.Success(Unit)
            } else {
                try {
                    ApiResult.Success(response.body<Unit>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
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
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Registers a new senior without an access token and, on success, stores
     * the tokens returned by the server.
     */
    suspend fun registerSenior(
        request: SeniorRegistrationRequest,
        idempotencyKey: String?,
    ): ApiResult<SeniorRegistrationResponse> {
        val path = "/v1/seniors"
        // The header value comes from core.key; when it returns null the Idempotency-Key header is
        // omitted.
        val key = core.key(idempotencyKey)

        // send takes no token, so registration never carries Authorization and has no 401 retry.
        suspend fun send(): HttpResponse = core.client.request {
            url(core.url(path))
            method = HttpMethod.Post
            key?.let { header("Idempotency-Key", it) }
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(request)
        }

        val result: ApiResult<SeniorRegistrationResponse> = try {
            // A single attempt is made here; any resend with the same idempotency key is left to
            // the caller.
            val response = send()
            when {
                !response.status.isSuccess() -> ApiResult.Failure(core.problemOf(response))
                else -> try {
                    ApiResult.Success(response.body<SeniorRegistrationResponse>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }

        // As with the other registration calls, tokens from a decoded SeniorRegistrationResponse
        // replace whatever was stored.
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }

    /**
     * Refreshes the session using the currently stored access token.
     */
    suspend fun refreshSession(): Boolean = core.refresh(core.tokens.get()?.accessToken)

    // --- Auth ----------------------------------------------------------------

    suspend fun requestChallenge(publicKey: String): ApiResult<ChallengeDto> =
        core.noAuth<ChallengeDto>(HttpMethod.Post, "/v1/auth/challenge") {
            // Sends the public key in a ChallengeRequestDto through core.noAuth, which receives
            // the method, path and this body block.
            setBody(ChallengeRequestDto(publicKey))
        }

    /**
     * The TokenDto result is returned to the caller as is; nothing in this method writes it into
     * core.tokens.
     */
    suspend fun verify(
        publicKey: String,
        signature: String,
        deviceId: String,
        challengeId: String,
        inviteCode: String?,
    ): ApiResult<TokenDto> =
        core.noAuth<TokenDto>(HttpMethod.Post, "/v1/auth/verify") {
            // inviteCode is nullable and is passed into the request body unchanged.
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

        // Logout sends no body and no content type, only the optional bearer token and the caps
        // header.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
            }

        val result: ApiResult<Unit> = try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // There is no auth flag here: any 401 triggers one refresh and resend, and a second
            // 401 is returned as Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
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
        // Tokens are cleared after Success, Failure and NetworkError alike; only a rethrown
        // CancellationException skips this line and leaves them stored.
        core.tokens.set(null)
        return result
    }
}
