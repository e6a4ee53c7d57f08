/*
 * Wraps the signed-in user's HTTP endpoints in suspend functions that return an ApiResult instead
 * of throwing. Each method reads the stored access token from core.tokens and sends the request
 * through core.client with a Bearer header and the capability header. On a 401 it calls
 * core.refresh with the rejected token, and only when that returns true is the request rebuilt
 * with the newly stored token and sent once more. A non-2xx final status becomes Failure via
 * core.problemOf, an unreadable 2xx body becomes a client.bad_response Failure, other exceptions
 * become NetworkError, and cancellation is rethrown.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.FamilyUser
import app.aldebex.model.Link
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SetupPackCreated
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.SetupPackSummary
import app.aldebex.model.UpdateMeRequest
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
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

/**
 * Holds no state of its own. The client, URL building, token store, refresh and problem mapping
 * all come from the shared HttpCore, so every method sees any token that a refresh from another
 * method has stored.
 */
public class MeApi internal constructor(private val core: HttpCore) {
    /**
     * Fetches the signed-in user. When the server answers Unauthorized, the token is
     * refreshed and the request is sent once more.
     */
    public suspend fun me(): ApiResult<FamilyUser> {
        val path = "/v1/me"
        val method = HttpMethod.Get

        // A local helper lets the first attempt and the retry build requests that differ only in
        // the token. A null token sends the request with no Authorization header at all.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
            }

        return try {
            // The token that was actually sent is kept in firstToken and handed to core.refresh,
            // instead of re-reading the store after the 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Worked case: the first send gets 401, refresh returns true and the second send gets
            // 200, giving Success. If the second send is also 401 there is no third try, and that
            // 401 goes to problemOf. If refresh returns false, the first 401 is mapped directly.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            // Any status outside 2xx ends here, including a 401 that survived the retry or skipped
            // it.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // Decoding has its own try so that a 2xx whose body cannot be read as FamilyUser
                // is reported with the real status. For example, a 200 with malformed JSON gives
                // Failure(200, client.bad_response, Undecodable response, message) rather than
                // NetworkError.
                try {
                    ApiResult.Success(response.body<FamilyUser>())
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
            // Rethrown so that coroutine cancellation reaches the caller instead of being reported
            // as NetworkError.
            throw e
        } catch (e: Exception) {
            // Anything else thrown inside the outer try becomes NetworkError carrying the original
            // exception. That includes errors from core.tokens, core.refresh and core.problemOf.
            ApiResult.NetworkError(e)
        }
    }

    /** `/me` endpoints. */
    /** PATCH /v1/me — update the current user. */
    suspend fun updateMe(request: UpdateMeRequest): ApiResult<FamilyUser> {
        val method = HttpMethod.Patch
        val path = "/v1/me"
        // auth is fixed to true, so the retry check below depends only on the status and
        // core.refresh.
        val auth = true
        // The query list is empty, so the loop in statement adds no parameters. A pair with a null
        // value would be skipped rather than sent.
        val query = emptyList<Pair<String, Any?>>()

        // Builds the authenticated JSON request for the given access token.
        fun statement(token: String?): HttpStatement {
            val builder = HttpRequestBuilder().apply {
                url(core.url(path))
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
                // The same request object is set as the body on both attempts, so a retried PATCH
                // carries identical content.
                setBody(request)
            }
            // A fresh HttpStatement is built per attempt because the token is fixed into the
            // builder's headers. execute() then sends it through core.client.
            return HttpStatement(builder, core.client)
        }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response: HttpResponse = statement(firstToken).execute()
            // On 401, refresh once and retry with the new token.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val token = core.tokens.get()?.accessToken
                response = statement(token).execute()
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Decoding goes through an explicit TypeInfo and bodyNullable. A null body
                    // makes the cast to FamilyUser throw, which lands in the catch below as a
                    // client.bad_response Failure.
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
            // Same ordering as in me: the cancellation clause must stay above the Exception
            // clause.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Loads the seniors of the signed-in user. Sends an authenticated GET, retries once after
     * a token refresh when the server answers unauthorized, and turns the reply into a list of
     * seniors or a failure result.
     */
    suspend fun seniors(): ApiResult<List<SeniorSummary>> {
        val method = HttpMethod.Get
        val path = "/v1/me/seniors"
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        // Unlike updateMe, this helper both builds and sends the request, so each call is one
        // network round trip.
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
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with the refreshed token when the first one was rejected.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // An empty list decodes to Success with no seniors. A body that cannot be read
                    // as a list gives a client.bad_response Failure with the 2xx status.
                    ApiResult.Success(response.body<List<SeniorSummary>>())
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

    /*
     * Account-link claim request: sends the claim with the stored access token,
     * refreshes the token once on 401, and maps the response or any failure to an ApiResult.
     */
    /** Claims an account link -> the linked [Link]. */
    suspend fun claimLink(request: LinkClaimRequest, idempotencyKey: String? = null): ApiResult<Link> {
        val method = HttpMethod.Post
        val path = "/v1/links/claim"
        // core.key produces the value for the Idempotency-Key header from the optional caller key.
        // When it yields null, the header is left off.
        val key = core.key(idempotencyKey)
        val query = emptyList<Pair<String, Any?>>()

        // Builds and executes the request with the given bearer token.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                // key is computed once before send is defined, so the first attempt and the retry
                // carry the same key value.
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // There is no auth flag here. The retry rests only on the 401 and the result of
            // core.refresh.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A 2xx body that cannot be read as Link is reported as a client.bad_response
                    // Failure, not as NetworkError.
                    ApiResult.Success(response.body<Link>())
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
     * leaveLink sends a DELETE for the link with the current bearer token. On an
     * Unauthorized answer it refreshes the token once and sends again. The response
     * body is not read, so the success type is [Unit].
     */
    public suspend fun leaveLink(linkId: String): ApiResult<Unit> {
        // linkId is passed to ApiPaths.Me.link as given. This method does no checking of its own.
        val path = ApiPaths.Me.link(linkId)
        return try {
            val firstToken = core.tokens.get()?.accessToken
            // The DELETE is written out inline twice instead of through a helper. Both copies must
            // be kept in step, for example any header added here must also go on the retry below.
            var response = core.client.request(core.url(path)) {
                method = HttpMethod.Delete
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
            }
            // Same single-retry rule as the other methods: a second 401 is not retried again.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Delete
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                }
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // Any 2xx counts as success, whether it is 200 or 204, and whatever the body
                // holds.
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** `POST /v1/setup-packs` */
    suspend fun createSetupPack(request: SetupPackRequest, idempotencyKey: String?): ApiResult<SetupPackCreated> {
        // idempotencyKey has no default here, so callers must pass it explicitly, even as null.
        // core.key decides the header value.
        val key = core.key(idempotencyKey)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url("/v1/setup-packs")) {
                method = HttpMethod.Post
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                // As in claimLink, the key is shared by both attempts because it is computed
                // before send.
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
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A 2xx body that cannot be read as SetupPackCreated becomes a
                    // client.bad_response Failure with that status.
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

    // Fetches the setup packs; on 401 the token is refreshed and the request is sent once more.
    suspend fun setupPacks(): ApiResult<List<SetupPackSummary>> {
        val path = "/v1/setup-packs"
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request {
                url(core.url(path))
                method = HttpMethod.Get
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                // The query is empty, so nothing is added. Null values would be dropped by let.
                for ((k, v) in query) v?.let { parameter(k, it) }
            }

        return try {
            // token is a var so that, after a successful refresh, it holds the token used for the
            // retry.
            var token = core.tokens.get()?.accessToken
            var response = send(token)
            // core.refresh receives the token from the first attempt, because the reassignment
            // happens only inside this branch.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                token = core.tokens.get()?.accessToken
                response = send(token)
            }
            when {
                // The when lists success first, but the mapping matches the other methods: 2xx is
                // decoded and everything else goes to problemOf.
                response.status.isSuccess() ->
                    try {
                        ApiResult.Success(response.body<List<SetupPackSummary>>())
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (t: Exception) {
                        ApiResult.Failure(
                            ProblemDetails.of(
                                response.status.value,
                                "client.bad_response",
                                "Undecodable response",
                                t.message
                            )
                        )
                    }
                else -> ApiResult.Failure(core.problemOf(response))
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (t: Exception) {
            // Transport and other non-cancellation exceptions from either attempt end here as
            // NetworkError.
            ApiResult.NetworkError(t)
        }
    }
}
