/*
 * Exposes the family-side HTTP calls about one senior as suspend functions that return ApiResult.
 * The calls that build their own requests read the access token from core.tokens and send it as a
 * Bearer header together with X-Aldebex-Caps: talk. On a 401 they pass the rejected token to
 * core.refresh and resend once with the newly stored token, but only when refresh returns true.
 * Non-2xx replies become Failure via core.problemOf, an undecodable 2xx body becomes a
 * client.bad_response Failure, other exceptions become NetworkError, and coroutine cancellation is
 * rethrown. Device location and artifact calls leave the whole exchange to core's get, post, patch
 * and delete.
 */
package app.aldebex.network

import app.aldebex.model.AckSosRequest
import app.aldebex.model.ApiPaths
import app.aldebex.model.AuthTokens
import app.aldebex.model.Command
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.DeviceHealth
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.FamilyMessage
import app.aldebex.model.LocationHistory
import app.aldebex.model.LocationSummary
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SosEvent
import app.aldebex.model.StatusSummary
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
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
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Keeps no state of its own. Every call reads core's client, URL builder and token store at the
 * moment it runs, so concurrent calls see the same tokens, and a refresh made by one call is
 * picked up by the next read in another.
 */
class FamilyApi(private val core: HttpCore) {
    /** Fetches the status summary for the given senior. */
    suspend fun status(seniorId: String): ApiResult<StatusSummary> {
        // The path is built once and reused unchanged for the retry, so both attempts hit the same
        // URL.
        val path = ApiPaths.Family.status(seniorId)
        return try {
            // The token is read before the first request and kept in a local, so the exact value
            // the server rejected can be handed to core.refresh later. When no tokens are stored
            // it is null and the request goes out without an Authorization header.
            val token = core.tokens.get()?.accessToken
            // Resolves to the two-argument execute overload, which always issues a GET with no
            // query parameters.
            var response = execute(path, token)
            // On 401, refresh the token that was sent and retry once.
            if (response.status == HttpStatusCode.Unauthorized) {
                // core.refresh is called only after a 401. If it returns false, the 401 response
                // stays in place and falls through to the Failure branch below. If it returns
                // true, the token store is read again so that the retry carries whatever refresh
                // stored.
                if (core.refresh(token)) response = execute(path, core.tokens.get()?.accessToken)
            }
            // Any non-2xx status ends here, including a second 401 from the retry. The error body
            // is interpreted by core.problemOf, not by this method.
            if (!response.status.isSuccess()) return ApiResult.Failure(core.problemOf(response))
            try {
                // The target type for decoding comes from the declared type of the local, which is
                // how body() knows to produce a StatusSummary.
                val body: StatusSummary = response.body()
                ApiResult.Success(body)
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch so that a cancelled coroutine
                // stays cancelled and is not reported as a decoding failure.
                throw e
            } catch (e: Exception) {
                // The Failure keeps the real success status. For example, a 200 reply whose JSON
                // does not fit StatusSummary yields a problem with status 200, code
                // client.bad_response and the decoder's message as its detail.
                ApiResult.Failure(ProblemDetails.of(response.status.value, code = "client.bad_response",
                    title = "Undecodable response", detail = e.message))
            }
        } catch (e: CancellationException) {
            // Cancellation thrown while sending, refreshing or reading the error body is passed on
            // unchanged.
            throw e
        } catch (e: Exception) {
            // Everything else thrown inside the outer try becomes NetworkError. That includes
            // connection failures and also exceptions from core.refresh or core.problemOf.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * GET-only overload used by status. The Authorization header is added only for a non-null
     * token, while the capability header is always added.
     */
    private suspend fun execute(path: String, token: String?) =
        core.client.get(core.url(path)) {
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            header("X-Aldebex-Caps", "talk")
        }

    // Sends the call with the stored access token, retries once after a token refresh
    // when the server answers unauthorized, and maps the outcome to an ApiResult.
    /** Fetches the health report for the given senior's device. */
    suspend fun health(seniorId: String): ApiResult<DeviceHealth> = send(
        method = HttpMethod.Get,
        path = ApiPaths.Family.health(seniorId),
        attemptRefresh = true,
    )

    /**
     * Marked inline with a reified T so that T can be compared with Unit and passed to body<T>()
     * at runtime. Because it is private, it may call the private execute overload. attemptRefresh
     * is tested first, so passing false means refresh is never called and a 401 goes straight to
     * Failure.
     */
    private suspend inline fun <reified T> send(
        method: HttpMethod,
        path: String,
        query: List<Pair<String, Any?>> = emptyList(),
        attemptRefresh: Boolean,
    ): ApiResult<T> {
        return try {
            // Captured once and reused as the argument to core.refresh, so refresh learns which
            // token was rejected.
            val token = core.tokens.get()?.accessToken
            var response = execute(method, path, query, token)
            // An expired access token gets one refresh and one retry.
            if (attemptRefresh && response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                // The query list is resent unchanged, so the retry carries the same parameters as
                // the first attempt.
                response = execute(method, path, query, core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                // Reached for any non-2xx status that remains after the optional retry.
                ApiResult.Failure(core.problemOf(response))
            } else if (T::class == Unit::class) {
                // For a Unit result the response body is never read. Any 2xx, including 204 with
                // no content, becomes Success(Unit).
                ApiResult.Success(Unit as T)
            } else {
                try {
                    // Decoding happens inside its own try, so a malformed success body is reported
                    // as Failure rather than NetworkError.
                    ApiResult.Success(response.body<T>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Shared request builder for send. It sets the HTTP method explicitly because client.request
     * does not fix one itself.
     */
    private suspend fun execute(
        method: HttpMethod,
        path: String,
        query: List<Pair<String, Any?>>,
        token: String?,
    ): HttpResponse = core.client.request(core.url(path)) {
        // this.method is needed because the parameter named method shadows the builder property.
        this.method = method
        if (token != null) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        header("X-Aldebex-Caps", "talk")
        // Pairs whose value is null are skipped, so optional filters vanish from the URL instead
        // of being sent as empty values.
        for ((key, value) in query) {
            if (value != null) {
                // parameter appends the value's string form to the URL query. For example, the
                // pair ("limit", 20) becomes limit=20.
                parameter(key, value)
            }
        }
    }

    /** Fetches the configuration for a senior. */
    suspend fun config(seniorId: String): ApiResult<SeniorConfigView> {
        // The path and the empty query are captured by the local send below, so the first attempt
        // and the retry build identical requests.
        val path = ApiPaths.Family.config(seniorId)
        val query: List<Pair<String, Any?>> = emptyList()

        // Local function that builds the whole request for a given token. Both attempts call it,
        // so only the token differs between them.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Get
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
            // The token sent first is the one handed to refresh after a 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and retry with the new access token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The store is read again after a successful refresh rather than reusing
                // firstToken.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The Ktor call decodes the reply into SeniorConfigView and reports any
                    // mismatch as an exception, which the catch turns into a bad-response Failure.
                    ApiResult.Success(response.body<SeniorConfigView>())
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
            // Rethrown so that coroutine cancellation propagates to the caller.
            throw e
        } catch (e: Exception) {
            // Transport errors, and exceptions from refresh or problemOf, end up here.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * The last-known location of the senior. Bearer auth with one forced-refresh retry on 401.
     */
    suspend fun location(seniorId: String): ApiResult<LocationSummary> = try {
        // The whole body is one try expression, so even building the path sits inside the
        // NetworkError handling.
        val path = ApiPaths.Family.location(seniorId)
        val query = emptyList<Pair<String, Any?>>()

        // Kept separately from the retry token so that refresh receives the rejected value.
        val firstToken = core.tokens.get()?.accessToken
        // Builds and executes an HttpStatement by hand instead of calling client.request. The
        // retry below repeats the same builder, so any header or parameter change must be made in
        // both places.
        var resp = HttpStatement(
            HttpRequestBuilder().apply {
                url(core.url(path))
                this.method = HttpMethod.Get
                // Without a stored token the request is sent unauthenticated.
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                // Client capabilities header.
                header("X-Aldebex-Caps", "talk")
                for ((name, value) in query) if (value != null) parameter(name, value)
            },
            core.client,
        ).execute()

        // Evaluated left to right, so refresh runs only for a 401. A false result keeps the 401
        // for the Failure branch.
        if (resp.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
            // Read after refresh returned true, so it is the token refresh stored, possibly null
            // if the store was cleared.
            val token = core.tokens.get()?.accessToken
            resp = HttpStatement(
                HttpRequestBuilder().apply {
                    url(core.url(path))
                    this.method = HttpMethod.Get
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    // Client capabilities header.
                    header("X-Aldebex-Caps", "talk")
                    for ((name, value) in query) if (value != null) parameter(name, value)
                },
                core.client,
            ).execute()
        }

        // Success and failure are tested in the opposite order from most other methods here, with
        // the same outcome.
        if (resp.status.isSuccess()) {
            try {
                // A 2xx reply is decoded into LocationSummary. A body that cannot be decoded is
                // caught below as a bad-response Failure.
                ApiResult.Success(resp.body<LocationSummary>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(resp.status.value, "client.bad_response", "Undecodable response", e.message),
                )
            }
        } else {
            // A non-2xx reply, including a 401 that could not be cured, is interpreted by
            // core.problemOf.
            ApiResult.Failure(core.problemOf(resp))
        }
    } catch (e: CancellationException) {
        // Cancellation is passed through instead of becoming NetworkError.
        throw e
    } catch (e: Exception) {
        // Any other exception, from either request or from refresh, becomes NetworkError.
        ApiResult.NetworkError(e)
    }

    /** The location trail of family member [seniorId], optionally bounded by [since] and [until]. */
    suspend fun locationHistory(
        seniorId: String,
        since: Long?,
        until: Long?,
    ): ApiResult<LocationHistory> = try {
        // Kept in a local so that both request builders set the same method.
        val method = HttpMethod.Get
        // Path for the senior's location trail, reused by the retry.
        val path = ApiPaths.Family.locationHistory(seniorId)
        // Both bounds travel as query parameters, and a null bound is dropped. For example, since
        // = null and until = 5 send only until=5, and two nulls send no query at all.
        val query = listOf("since" to since, "until" to until)
        // The rejected value is later handed to refresh.
        val firstToken = core.tokens.get()?.accessToken
        // First attempt, built inline; the retry below repeats this builder exactly, apart from
        // the token.
        var response = core.client.request(core.url(path)) {
            this.method = method
            if (firstToken != null) {
                header(HttpHeaders.Authorization, "Bearer $firstToken")
            }
            // Sent with every attempt, independent of the token.
            header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                // Only non-null bounds are appended.
                if (value != null) parameter(key, value)
            }
        }
        // On an unauthorized reply, refresh the token once and repeat the request.
        if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
            // Read after refresh returned true, so the retry uses the token refresh stored.
            val token = core.tokens.get()?.accessToken
            // Second and last attempt. No further refresh happens even if this one also answers
            // 401.
            response = core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                // Same capability header on the retry as on the first attempt.
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) parameter(key, value)
                }
            }
        }
        // A non-2xx status after the retry, including a repeated 401, is mapped by core.problemOf.
        if (!response.status.isSuccess()) {
            ApiResult.Failure(core.problemOf(response))
        } else if (LocationHistory::class == Unit::class) {
            // Compares two fixed classes, so which branch runs is settled by the types alone.
            ApiResult.Success(Unit as LocationHistory)
        } else {
            try {
                // The body is decoded into LocationHistory, and a decoding exception becomes a
                // Failure below.
                ApiResult.Success(response.body<LocationHistory>())
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not hidden inside a Failure.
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
        // Cancellation from any step is passed through.
        throw e
    } catch (e: Exception) {
        // Request and refresh errors become NetworkError.
        ApiResult.NetworkError(e)
    }

    /**
     * Family-side calls about a senior: safe zones, device location and family artifacts.
     */
    /**
     * Unlike the other calls here, this one sends X-Aldebex-Caps on both the first request and the
     * retry, so the two builders must stay in step.
     */
    suspend fun zones(seniorId: String): ApiResult<List<SafeZone>> {
        // Used by both builders so that the first attempt and the retry agree.
        val method = HttpMethod.Get
        // The same zones path also serves createZone, where it is used with POST.
        val path = ApiPaths.Family.zones(seniorId)
        return try {
            // The first token is kept so that refresh knows which one was rejected.
            val firstToken = core.tokens.get()?.accessToken
            // No query parameters are sent for the zone list.
            var response = core.client.request(core.url(path)) {
                this.method = method
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
            }
            // A 401 gets one retry once the token has been refreshed.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Reread after a successful refresh.
                val token = core.tokens.get()?.accessToken
                // The single retry. Its result replaces the first response whatever its status.
                response = core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                }
            }
            // A non-2xx status after the optional retry becomes a Failure from core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The reified body call keeps the element type, so the JSON array is decoded
                    // as SafeZone items rather than as untyped values.
                    ApiResult.Success(response.body<List<SafeZone>>())
                } catch (e: CancellationException) {
                    // Cancellation keeps propagating.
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
            // Transport failures become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * The whole exchange is left to core.get, so auth headers, retry and error mapping are
     * whatever HttpCore does, not the logic written out in this class.
     */
    suspend fun deviceLocation(seniorId: String): ApiResult<DeviceLocation> =
        core.get(ApiPaths.Family.deviceLocation(seniorId))

    /**
     * Delegates to core.get with the artifact collection path; the fully qualified names reach
     * model types without importing them.
     */
    suspend fun listArtifacts(seniorId: String): ApiResult<List<app.aldebex.model.FamilyArtifact>> =
        core.get(ApiPaths.Family.artifacts(seniorId))

    /**
     * Posts the request as JSON through core.post. No idempotency key is passed, unlike createZone
     * and sendCommand.
     */
    suspend fun createArtifact(
        seniorId: String,
        request: app.aldebex.model.FamilyArtifactWriteRequest,
    ): ApiResult<app.aldebex.model.FamilyArtifact> =
        core.post(ApiPaths.Family.artifacts(seniorId)) {
            // The content type must be set so the client's JSON serializer encodes request instead
            // of rejecting the body type.
            contentType(ContentType.Application.Json)
            setBody(request)
        }

    /**
     * PATCH through core.patch to the single-artifact path. The result type is Unit, so no reply
     * body is expected back.
     */
    suspend fun updateArtifact(
        seniorId: String,
        artifactId: String,
        request: app.aldebex.model.FamilyArtifactWriteRequest,
    ): ApiResult<Unit> =
        core.patch(ApiPaths.Family.artifact(seniorId, artifactId)) {
            // JSON encoding is requested the same way as in createArtifact.
            contentType(ContentType.Application.Json)
            setBody(request)
        }

    /**
     * DELETE through core.delete to the single-artifact path, with a Unit result.
     */
    suspend fun deleteArtifact(
        seniorId: String,
        artifactId: String,
    ): ApiResult<Unit> =
        core.delete(ApiPaths.Family.artifact(seniorId, artifactId))

    /**
     * Family endpoints for a senior, such as their safe zones.
     */
    /**
     * Creates a safe zone for the senior. Sends an authenticated JSON request,
     * retries once after a token refresh when the server answers unauthorized,
     * and decodes the created zone or the server's problem.
     */
    suspend fun createZone(
        seniorId: String,
        zone: SafeZoneUpsert,
        idempotencyKey: String?,
    ): ApiResult<SafeZone> {
        // POSTs to the same zones path that the GET in zones reads from.
        val path = ApiPaths.Family.zones(seniorId)
        // Resolved once before any attempt, so the first request and the retry carry the same
        // Idempotency-Key value. When core.key returns null the header is left out.
        val key = core.key(idempotencyKey)
        return try {
            // The first token is retained for core.refresh.
            val firstToken = core.tokens.get()?.accessToken
            // First POST. The JSON body is set again in the retry builder because each builder
            // starts empty.
            var response = core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                // Sent only for a non-null key.
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                // JSON content type so that the SafeZoneUpsert body is serialized.
                contentType(ContentType.Application.Json)
                setBody(zone)
            }
            // One retry with the refreshed token if the first one was rejected.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Token stored by the successful refresh.
                val token = core.tokens.get()?.accessToken
                // The retry repeats the header set and body of the first attempt, apart from the
                // token.
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    // The same key as the first attempt goes out on the retry.
                    if (key != null) header("Idempotency-Key", key)
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(zone)
                }
            }
            // A non-2xx status, including a second 401, becomes a Failure from core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The created zone is decoded from a 2xx reply.
                    ApiResult.Success(response.body<SafeZone>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that is not a SafeZone is reported with the real status and code
                    // client.bad_response.
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown.
            throw e
        } catch (e: Exception) {
            // Other exceptions become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Updates a safe zone of a senior with a PUT request carrying [zone] as JSON.
     * When the server answers unauthorized, the access token is refreshed and the request
     * is sent once more. Replies the decoded [SafeZone], a problem on an error status or an
     * undecodable reply, or a network error.
     */
    suspend fun updateZone(
        seniorId: String,
        zoneId: String,
        zone: SafeZoneUpsert,
    ): ApiResult<SafeZone> {
        // PUT replaces the zone at its own path. No idempotency key is sent here.
        val method = HttpMethod.Put
        // Path of one zone, built from both ids.
        val path = ApiPaths.Family.zone(seniorId, zoneId)
        // Empty, so the query loop in send adds nothing.
        val query = emptyList<Pair<String, Any?>>()

        // Builds both attempts, so the body and headers stay identical and only the token changes.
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
                // The body is attached on every call to send, so the retry also carries zone.
                contentType(ContentType.Application.Json)
                setBody(zone)
            }

        return try {
            // This value is passed to refresh if the server rejects it.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A single retry with the refreshed token after an unauthorized answer
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Resent once with the refreshed token; no further retry follows.
                response = send(core.tokens.get()?.accessToken)
            }
            // Error replies are turned into ProblemDetails by core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The updated zone is decoded from the reply.
                    ApiResult.Success(response.body<SafeZone>())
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
            // Rethrown to keep cancellation intact.
            throw e
        } catch (e: Exception) {
            // Other errors become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Deletes a zone of the given senior. After a 401 the request is sent once more with a fresh
     * token if the refresh succeeds; a non-success status becomes [ApiResult.Failure] and any
     * other exception (except cancellation) becomes [ApiResult.NetworkError].
     */
    suspend fun deleteZone(seniorId: String, zoneId: String): ApiResult<Unit> {
        // DELETE carries no body and no idempotency key.
        val method = HttpMethod.Delete
        val path = ApiPaths.Family.zone(seniorId, zoneId)
        // Empty query, so no parameters reach the URL.
        val query = emptyList<Pair<String, Any?>>()

        // Builds the request step by step on an explicit HttpRequestBuilder and executes it as an
        // HttpStatement.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            // Runs the prepared builder on core's client and returns the response.
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            // Only accessToken is taken from the stored tokens.
            val firstTokens: AuthTokens? = core.tokens.get()
            val firstToken = firstTokens?.accessToken
            var response = send(firstToken)
            // A 401 triggers refresh. Only a true result leads to the second DELETE.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Read again so that the retry uses what refresh stored.
                val tokens: AuthTokens? = core.tokens.get()
                response = send(tokens?.accessToken)
            }
            if (!response.status.isSuccess()) {
                // A non-2xx status is turned into ProblemDetails by core.problemOf.
                val details: ProblemDetails = core.problemOf(response)
                ApiResult.Failure(details)
            } else {
                // The reply body is never read, so any 2xx, such as 204, is a plain success.
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            // Cancellation passes through.
            throw e
        } catch (e: Exception) {
            // Transport or refresh errors become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    // The events call fetches one page of a senior's events, and retries once after a
    // token refresh when the server answers unauthorized.
    /** One page of a senior's events, optionally filtered by category. */
    suspend fun events(
        seniorId: String,
        categories: Set<EventCategory>,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<Event>> {
        // Path of the senior's event list.
        val path = ApiPaths.Family.events(seniorId)
        // An empty set sends no filter at all. Otherwise the enum names are joined by a single
        // comma with no spaces, in the set's iteration order; for example, two categories become
        // one parameter value of two names separated by one comma.
        val categoryFilter =
            if (categories.isNotEmpty()) categories.joinToString(",") { it.name } else null
        // The categories pair is appended after whatever pairs page returns, and a null filter is
        // later dropped by the query loop.
        val query = page(cursor, limit) + ("categories" to categoryFilter)

        // Closes over path and query, so both attempts send the same filters and cursor.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Get
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                // Only parameters with a value go into the query string.
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }

        return try {
            // This token is passed to refresh after a 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One refresh and one resend at most.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            // Error statuses go to core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Decoded with the full generic type, so the page items arrive as Event.
                    ApiResult.Success(response.body<Page<Event>>())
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
            // Cancellation propagates.
            throw e
        } catch (e: Exception) {
            // Other exceptions become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Posts [request] to the senior's commands path and returns the created [Command].
     * Sends the `X-Aldebex-Caps: talk` header and the idempotency key; on a 401 the
     * access token is refreshed and the request is sent once more.
     */
    suspend fun sendCommand(
        seniorId: String,
        request: CreateCommandRequest,
        idempotencyKey: String? = null,
    ): ApiResult<Command> {
        // POST target for creating a command; the same path is read by commands.
        val path = ApiPaths.Family.commands(seniorId)
        // Computed once, so the retry repeats the same key.
        val key = core.key(idempotencyKey)
        return try {
            // Declared inside the try, so exceptions from building the request surface as
            // NetworkError like any other.
            suspend fun send(access: String?): HttpResponse =
                core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    // let skips the header when access is null.
                    access?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    // The Idempotency-Key header is present only when core.key returned a value.
                    key?.let { header("Idempotency-Key", it) }
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }

            // Kept for the refresh call.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with a fresh token when the server rejects the current one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Sent once more only if refresh reports success.
                response = send(core.tokens.get()?.accessToken)
            }

            // Non-2xx replies map through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The created command is decoded from a 2xx reply.
                    ApiResult.Success(response.body<Command>())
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
            // Cancellation is not swallowed.
            throw e
        } catch (e: Exception) {
            // Other errors become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Family-side REST endpoints.
     *
     * Auth: `Authorization: Bearer <access_token>`.
     */
    /** `GET` of a single command of a senior. */
    suspend fun command(seniorId: String, commandId: String): ApiResult<Command> {
        // Used by send for both attempts.
        val method = HttpMethod.Get
        // Path of a single command.
        val path = ApiPaths.Family.command(seniorId, commandId)
        // Empty, so no parameters are appended.
        val query = emptyList<Pair<String, Any?>>()

        // Local builder shared by the first attempt and the retry.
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
            // Passed to refresh if the server rejects it.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and retry with the new access token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // Error replies go to core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The reply is decoded into a Command.
                    ApiResult.Success(response.body<Command>())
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
            // Cancellation passes through.
            throw e
        } catch (e: Exception) {
            // Other exceptions become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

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
        // Same path as sendCommand, read here with GET.
        val path = ApiPaths.Family.commands(seniorId)
        // Only the paging pairs form the query.
        val query = page(cursor, limit)

        // Builds an HttpStatement by hand; both attempts go through here.
        suspend fun send(access: String?): HttpResponse =
            HttpStatement(HttpRequestBuilder().apply {
                url(core.url(path))
                method = HttpMethod.Get
                if (access != null) {
                    header(HttpHeaders.Authorization, "Bearer $access")
                }
                // Capability header sent with every request.
                header("X-Aldebex-Caps", "talk")
                // Null cursor or limit values are skipped.
                query.forEach { (name, value) -> if (value != null) parameter(name, value) }
            }, core.client).execute()

        return try {
            // This value is handed to refresh after a 401.
            val access = core.tokens.get()?.accessToken
            // The first response is kept as a val, and the final one is picked by the if
            // expression below.
            val first = send(access)
            // Chooses the retry response only when the first reply was 401 and refresh returned
            // true. Otherwise the first response is used as is.
            val response = if (first.status == HttpStatusCode.Unauthorized && core.refresh(access)) {
                send(core.tokens.get()?.accessToken)
            } else {
                first
            }

            if (response.status.isSuccess()) {
                // Decoding is split out so that a failure can leave the method at once through the
                // return below.
                val page = try {
                    response.body<Page<Command>>()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // This return exits the whole function with the Failure. It is not an
                    // exception, so the outer catch does not touch it.
                    return ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
                }
                // Reached only when decoding succeeded.
                ApiResult.Success(page)
            } else {
                // Non-2xx replies map through core.problemOf.
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            // Cancellation propagates.
            throw e
        } catch (e: Exception) {
            // Other errors become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /** Cancels a command of the given senior. Returns the Command. */
    suspend fun cancelCommand(seniorId: String, commandId: String): ApiResult<Command> {
        // The cancel is a POST with no body and no idempotency key.
        val method = HttpMethod.Post
        // Path of the command's cancel action.
        val path = ApiPaths.Family.commandCancel(
            seniorId,
            commandId
        )
        // Empty, so no query is added.
        val query = emptyList<Pair<String, Any?>>()
        // Builds and executes the POST for a given token.
        suspend fun send(token: String?): HttpResponse {
            val client = core.client
            return HttpStatement(
                HttpRequestBuilder().apply {
                    // The URL and the method are set on one line inside the builder.
                    url(core.url(path)); this.method = method
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                    // The loop runs over an empty list here.
                    for ((k, v) in query) if (v != null) parameter(k, v)
                }, client
            ).execute()
        }
        return try {
            // Passed to refresh after a 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the token once and retry with the new one
            if (response.status == HttpStatusCode.Unauthorized &&
                core.refresh(firstToken)
            ) response = send(core.tokens.get()?.accessToken)
            // A successful cancel returns the command as decoded from the reply.
            if (response.status.isSuccess()) {
                try { ApiResult.Success(response.body<Command>()) } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that cannot be decoded becomes client.bad_response with the real
                    // status.
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
                }
            } else ApiResult.Failure(core.problemOf(response))
        } catch (e: CancellationException) {
            // Cancellation is rethrown.
            throw e
        } catch (e: Exception) {
            // Other errors become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Sends a proposal for a senior. On 401 the tokens are refreshed once and the
     * request is sent again; the reply is decoded into a [Proposal].
     */
    suspend fun propose(
        seniorId: String,
        request: CreateProposalRequest,
        idempotencyKey: String?,
    ): ApiResult<Proposal> {
        // Proposals are created with POST on the proposals path.
        val method = HttpMethod.Post
        val path = ApiPaths.Family.proposals(seniorId)
        // Computed once, so both attempts share the same key.
        val key = core.key(idempotencyKey)
        // Fixed at true, so the retry condition below depends only on the status and on refresh.
        val retry = true
        // Empty, so the query loop adds nothing.
        val query = emptyList<Pair<String, Any?>>()

        // Builds the POST with its JSON body for a given token, used for both attempts.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
                contentType(ContentType.Application.Json)
                // The body is set in each built request, so the retry carries it as well.
                setBody(request)
            }

        return try {
            // The token that may be passed to refresh.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retry once with fresh tokens when the access token was rejected.
            if (retry && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            // Error replies map through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The target type comes from the declared type of the local.
                    val proposal: Proposal = response.body()
                    ApiResult.Success(proposal)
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
            // Cancellation propagates.
            throw e
        } catch (e: Exception) {
            // Other errors become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    // --- Care proposals ------------------------------------------------

    suspend fun proposals(seniorId: String, status: ProposalStatus? = null): ApiResult<List<Proposal>> {
        // Same path as propose, read with GET.
        val method = HttpMethod.Get
        // Proposal list path for this senior.
        val path = ApiPaths.Family.proposals(seniorId)
        // A null status leaves the list empty of values, so the GET carries no query. Otherwise
        // the enum name is sent as status.
        val query = listOf("status" to status?.name)

        // Shared builder for the first attempt and the retry.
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
            // Passed to refresh after a 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A rejected token is refreshed once and the request sent again.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // Non-2xx replies map through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Decoded as a JSON array of Proposal.
                    ApiResult.Success(response.body<List<Proposal>>())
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
            // Cancellation is rethrown.
            throw e
        } catch (e: Exception) {
            // Other errors become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Loads one proposal with an authorised GET. On an unauthorised answer the session is
     * refreshed once and the request is repeated with the new token.
     */
    suspend fun proposal(seniorId: String, proposalId: String): ApiResult<Proposal> {
        // Used by send for both attempts.
        val method = HttpMethod.Get
        // Path of one proposal.
        val path = ApiPaths.Family.proposal(seniorId, proposalId)
        // Empty, so no parameters are sent.
        val query = emptyList<Pair<String, Any?>>()

        // Builds the request step by step on an explicit builder and runs it as an HttpStatement.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            // The value refresh receives after a 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // At most one refresh and one resend.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // Error replies map through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The reply is decoded into a Proposal.
                    ApiResult.Success(response.body<Proposal>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A successful status whose body cannot be read as a Proposal.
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
            // Cancellation passes through.
            throw e
        } catch (e: Exception) {
            // Other exceptions become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    // The cancelProposal operation sends a cancel request with the stored access token, refreshes the
    // token and retries once when the server answers unauthorized, then turns the reply into an ApiResult.
    /** Cancels the given proposal of a senior. */
    suspend fun cancelProposal(seniorId: String, proposalId: String): ApiResult<Proposal> {
        // Path of the proposal's cancel action. The POST carries no body.
        val path = ApiPaths.Family.proposalCancel(seniorId, proposalId)
        return try {
            // Kept for the refresh call.
            val firstToken = core.tokens.get()?.accessToken
            // First POST, built inline; the retry below repeats it with the new token.
            var response: HttpResponse = core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                header("X-Aldebex-Caps", "talk")
            }
            // Rejected token: refresh it once and repeat the call with the new one
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Read after refresh returned true.
                val token = core.tokens.get()?.accessToken
                // The only retry; its status decides the result.
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                }
            }
            // Error replies map through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The cancelled proposal is decoded from the reply.
                    ApiResult.Success(response.body<Proposal>())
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
            // Cancellation is rethrown.
            throw e
        } catch (e: Exception) {
            // Other exceptions become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    // Posts a message to the senior's family thread. On 401 the token is refreshed
    // once and the request is sent again; the outcome is mapped to an ApiResult.
    suspend fun sendMessage(
        seniorId: String,
        request: SendMessageRequest,
        idempotencyKey: String? = null,
    ): ApiResult<FamilyMessage> =
        try {
            // Computed inside the try, so an exception while building the path or the key also
            // becomes NetworkError.
            val path = ApiPaths.Family.messages(seniorId)
            // Resolved once, so the same Idempotency-Key goes out on the retry.
            val key = core.key(idempotencyKey)

            // Builds the JSON POST for a given token; both attempts use it.
            suspend fun send(token: String?): HttpResponse = core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                // The message body is attached on every attempt.
                setBody(request)
            }

            // Handed to refresh if the server rejects it.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // refresh runs only after a 401, and the resend only when it returns true.
            if (response.status == HttpStatusCode.Unauthorized &&
                core.refresh(firstToken)
            ) {
                // Second and final attempt.
                response = send(core.tokens.get()?.accessToken)
            }

            when {
                // A 2xx status leads to decoding; every other status falls to the else branch.
                response.status.isSuccess() ->
                    try {
                        // The stored message is decoded from the reply.
                        ApiResult.Success(response.body<FamilyMessage>())
                    } catch (e: CancellationException) {
                        // Cancellation passes through.
                        throw e
                    } catch (e: Exception) {
                        // An undecodable 2xx body keeps its real status under code
                        // client.bad_response.
                        ApiResult.Failure(
                            ProblemDetails.of(
                                response.status.value,
                                "client.bad_response",
                                "Undecodable response",
                                e.message,
                            )
                        )
                    }
                else -> ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            // Cancellation from anywhere in the call propagates.
            throw e
        } catch (e: Exception) {
            // Other exceptions become NetworkError.
            ApiResult.NetworkError(e)
        }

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
        // The paging pairs become the query, and null values are dropped.
        val query = page(cursor, limit)
        // The same path serves sendMessage, where it is used with POST.
        val path = ApiPaths.Family.messages(seniorId)
        // This value goes to refresh after a 401.
        val token = core.tokens.get()?.accessToken
        // prepareRequest returns an HttpStatement, and execute runs it, giving the response.
        var response = core.client.prepareRequest {
            url(core.url(path))
            method = HttpMethod.Get
            // The header is set only for a non-null token.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            header("X-Aldebex-Caps", "talk")
            // Null cursor or limit values are skipped.
            query.forEach { (k, v) -> v?.let { parameter(k, it) } }
        }.execute()
        // On 401, refresh the token once and resend the request with the new one.
        if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
            // The token stored by refresh.
            val retry = core.tokens.get()?.accessToken
            // The retry repeats the same builder with the new token.
            response = core.client.prepareRequest {
                url(core.url(path))
                method = HttpMethod.Get
                retry?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                query.forEach { (k, v) -> v?.let { parameter(k, it) } }
            }.execute()
        }
        when {
            // Non-2xx replies, including a repeated 401, map through core.problemOf.
            !response.status.isSuccess() -> ApiResult.Failure(core.problemOf(response))
            else -> try {
                // Decoded with the full generic type into a page of FamilyMessage.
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
        // Cancellation is rethrown.
        throw e
    } catch (e: Exception) {
        // Other exceptions become NetworkError.
        ApiResult.NetworkError(e)
    }

    /**
     * 見守り側 (家族) 向けの API 群。
     */
    /**
     * [seniorId] の SOS 履歴をページ単位で読む。
     * 401 が返ったときはトークンを更新できれば一度だけ送り直す。
     */
    suspend fun sosHistory(seniorId: String, cursor: String? = null, limit: Int? = null): ApiResult<Page<SosEvent>> {
        // Used by both attempts.
        val method = HttpMethod.Get
        // Path of the senior's SOS list.
        val path = ApiPaths.Family.sos(seniorId)
        // Only the paging pairs form the query.
        val query = page(cursor, limit)
        // Fixed at true, so a 401 leads to refresh every time.
        val retryOnUnauthorized = true

        // Builds the GET step by step on an explicit builder and runs it.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            // 共有任意スコープ `talk` を申告する
            builder.header("X-Aldebex-Caps", "talk")
            // Null paging values are skipped.
            for ((key, value) in query) {
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            // Executes the prepared builder on core's client.
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            // The value refresh receives after a 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Resends only when the status was 401 and refresh returned true.
            if (retryOnUnauthorized && response.status == HttpStatusCode.Unauthorized &&
                core.refresh(firstToken)
            ) {
                // Second and last attempt.
                response = send(core.tokens.get()?.accessToken)
            }

            // Error replies map through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Decoding works on the call behind the response instead of response.body.
                    val call = response.call
                    val kotlinClass = Page::class
                    // If building the KType throws, the Throwable catch leaves it null, and the
                    // TypeInfo then carries only the Page class.
                    val type: KType? = try {
                        typeOf<Page<SosEvent>>()
                    } catch (e: Throwable) {
                        null
                    }
                    // bodyNullable can yield null, and casting null to the non-null Page type
                    // throws. That exception, like a decoding failure, is caught below as a
                    // bad-response Failure. The element type is not checked by the cast itself.
                    val body = call.bodyNullable(TypeInfo(kotlinClass, type)) as Page<SosEvent>
                    ApiResult.Success(body)
                } catch (e: CancellationException) {
                    // Cancellation passes through.
                    throw e
                } catch (e: Exception) {
                    // Any decoding or cast failure keeps the real status under code
                    // client.bad_response.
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
            // Cancellation is rethrown.
            throw e
        } catch (e: Exception) {
            // Transport and refresh errors become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    // Acknowledges an SOS for a senior: sends the request with the stored access token, refreshes
    // the token once when the server answers unauthorized, and maps the answer to a result.
    suspend fun ackSos(
        seniorId: String,
        sosId: String,
        request: AckSosRequest,
        idempotencyKey: String? = null
    ): ApiResult<SosEvent> {
        // Path of the acknowledge action for one SOS event.
        val path = ApiPaths.Family.sosAck(seniorId, sosId)
        // Resolved once and reused, so the retry carries the same key as the first attempt.
        val requestKey = core.key(idempotencyKey)

        // Builds the JSON POST for a given token; both attempts use it.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                if (requestKey != null) header("Idempotency-Key", requestKey)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                // The acknowledgement body is attached on every attempt.
                setBody(request)
            }

        return try {
            // Passed to refresh after a 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A rejected token is refreshed once and the call is repeated with the new token
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // Error replies map through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The acknowledged SOS event is decoded from the reply.
                    ApiResult.Success(response.body<SosEvent>())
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
            // Cancellation is rethrown.
            throw e
        } catch (e: Exception) {
            // Other errors become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Marks an SOS event of a senior as resolved. Sends the request with the stored access token,
     * refreshes the token once on 401 and retries, then maps the response to an [ApiResult].
     */
    public suspend fun resolveSos(
        seniorId: String,
        sosId: String,
        request: ResolveSosRequest,
        idempotencyKey: String?,
    ): ApiResult<SosEvent> {
        // Path of the resolve action for one SOS event.
        val path = ApiPaths.Family.sosResolve(seniorId, sosId)
        // Computed once, so the same Idempotency-Key goes out on both attempts.
        val key = core.key(idempotencyKey)

        // Builds the JSON POST for a given token, used for the first attempt and for the retry.
        suspend fun sendOnce(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                // The resolution body is attached on every attempt.
                setBody(request)
            }

        return try {
            // The value refresh receives.
            val firstToken = core.tokens.get()?.accessToken
            var response = sendOnce(firstToken)
            // One retry with a fresh token after the server rejected the first one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = sendOnce(core.tokens.get()?.accessToken)
            }

            // Error replies map through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The resolved SOS event is decoded from the reply.
                    ApiResult.Success(response.body<SosEvent>())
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
            // Cancellation passes through.
            throw e
        } catch (e: Exception) {
            // Other exceptions become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * GET the media of a senior, optionally filtered by purpose and paged.
     * Sends an authorised request, refreshes the access token once when the server
     * answers Unauthorized, and maps the outcome to an ApiResult.
     */
    suspend fun media(
        seniorId: String,
        purpose: MediaPurpose? = null,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<MediaMeta>> {
        // Used by send for both attempts.
        val method = HttpMethod.Get
        // Path of the senior's media list.
        val path = ApiPaths.Family.media(seniorId)
        // The purpose pair follows the paging pairs. A null purpose is dropped, so calling with
        // all defaults sends no query at all.
        val query = page(cursor, limit) + ("purpose" to purpose?.name)

        // Shared builder, so both attempts carry the same filters.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                // Only parameters with a value are sent.
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }

        return try {
            // This token goes to refresh after a 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One refresh and one resend at most.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // Error replies map through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Decoded with the full generic type into a page of MediaMeta.
                    ApiResult.Success(response.body<Page<MediaMeta>>())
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
            // Cancellation is rethrown.
            throw e
        } catch (e: Exception) {
            // Other exceptions become NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
