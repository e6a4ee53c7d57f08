package app.aldebex.network

import app.aldebex.model.AuthTokens
import app.aldebex.model.ProblemDetails
import app.aldebex.model.RefreshRequest
import app.aldebex.model.aldebexJson

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/**
 * The REST engine: it owns the Ktor [client], base-URL resolution, bearer +
 * idempotency-key headers, transparent one-shot refresh on 401, and decoding
 * into [ApiResult].
 */
public class HttpCore(
    internal val client: HttpClient,
    internal val baseUrl: BaseUrlProvider,
    internal val tokens: TokenStore,
    internal val json: Json = aldebexJson,
    internal val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) {

    /**
     * Fired when the refresh endpoint rejected the refresh token and the stored
     * tokens were cleared. Broadcast as a shared flow.
     */
    internal val sessionEvents = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 8)

    private val refreshMutex = Mutex()

    // Trims trailing slashes so a base of "a/" plus path "/v1/x" gives "a/v1/x", not "a//v1/x";
    // paths are expected to start with '/'.
    internal fun url(path: String): String =
        baseUrl.baseUrl().trimEnd('/') + path

    /**
     * Issues one request with the transparent-refresh-and-retry policy: attach
     * the bearer + idempotency headers and `X-Aldebex-Caps: talk`, send, and on
     * 401 refresh exactly once and retry the identical request (re-reading the
     * token, with the same idempotency key) before giving up. Network
     * failures map to [ApiResult.NetworkError]; malformed success bodies map to
     * [ApiResult.Failure] with `code = "client.bad_response"`. Never throws for
     * network or HTTP-status conditions.
     */
    internal suspend inline fun <reified T : Any> request(
        method: HttpMethod,
        path: String,
        auth: Boolean = true,
        query: List<Pair<String, Any?>> = emptyList(),
        idempotencyKey: String? = null,
        noinline body: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<T> = try {
        // The token actually sent is kept so refresh can tell whether another caller has already
        // rotated it.
        val firstToken = if (auth) tokens.get()?.accessToken else null
        var response = send(method, path, firstToken, query, idempotencyKey, body)
        // Refresh runs only for authenticated calls; if it returns false, the original 401 is
        // decoded into a Failure.
        if (auth && response.status == HttpStatusCode.Unauthorized && refresh(firstToken)) {
            val retryToken = tokens.get()?.accessToken
            // Same idempotency key and body lambda, so the server can treat the retry as the same
            // operation.
            response = send(method, path, retryToken, query, idempotencyKey, body)
        }
        // A second 401 is not refreshed again, which caps each call at one refresh and two sends.
        decode<T>(response)
    } catch (e: CancellationException) {
        // Let cancellation propagate instead of mapping it to NetworkError.
        throw e
    } catch (e: Exception) {
        // This must follow the CancellationException catch, because that is also an Exception.
        ApiResult.NetworkError(e)
    }

    /** [request] without a bearer token, for the public auth routes. */
    internal suspend inline fun <reified T : Any> noAuth(
        method: HttpMethod,
        path: String,
        noinline body: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<T> = request(method, path, auth = false, body = body)

    internal suspend inline fun <reified T : Any> get(path: String): ApiResult<T> =
        request(HttpMethod.Get, path)

    /** A creating POST, sent with a fresh Idempotency-Key that its retry reuses. */
    internal suspend inline fun <reified T : Any> post(
        path: String,
        noinline body: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<T> = request(HttpMethod.Post, path, idempotencyKey = newIdempotencyKey(), body = body)

    internal suspend inline fun <reified T : Any> patch(
        path: String,
        noinline body: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<T> = request(HttpMethod.Patch, path, body = body)

    internal suspend inline fun <reified T : Any> delete(path: String): ApiResult<T> =
        request(HttpMethod.Delete, path)

    internal suspend fun send(
        method: HttpMethod,
        path: String,
        token: String?,
        query: List<Pair<String, Any?>>,
        idempotencyKey: String?,
        body: HttpRequestBuilder.() -> Unit,
    ): HttpResponse = HttpStatement(
        HttpRequestBuilder().apply {
            // Qualified so it picks HttpCore.url; a bare url(...) here resolves to the builder's
            // own url.
            url(this@HttpCore.url(path))
            this.method = method
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            if (idempotencyKey != null) header("Idempotency-Key", idempotencyKey)
            // Advertise the talk capability.
            header("X-Aldebex-Caps", "talk")
            // Null query values are left out rather than sent as the text "null".
            for ((name, value) in query) if (value != null) parameter(name, value)
            // Runs after the standard headers, so the caller's builder can add to them.
            body()
        },
        client,
    ).execute()

    internal suspend inline fun <reified T : Any> decode(response: HttpResponse): ApiResult<T> {
        if (!response.status.isSuccess()) {
            return ApiResult.Failure(problemOf(response))
        }
        // Unit skips reading the body, so empty success responses such as 204 still succeed.
        if (T::class == Unit::class) {
            @Suppress("UNCHECKED_CAST")
            return ApiResult.Success(Unit as T)
        }
        return try {
            val value = response.body<T>()
            ApiResult.Success(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Failure(
                ProblemDetails.of(
                    status = response.status.value,
                    code = "client.bad_response",
                    title = "Undecodable response",
                    detail = e.message,
                ),
            )
        }
    }

    /** Parses a problem body, with a synthesized fallback for non-problem failures. */
    internal suspend fun problemOf(response: HttpResponse): ProblemDetails {
        // An unreadable body drops through to the synthesized problem below.
        val text = try {
            response.bodyAsText()
        } catch (_: Throwable) {
            ""
        }
        val parsed = try {
            json.decodeFromString(ProblemDetails.serializer(), text)
        } catch (_: Throwable) {
            null
        }
        // For example, a non-problem 404 becomes code "http_404" with the status description as
        // title.
        return parsed ?: ProblemDetails.of(
            status = response.status.value,
            code = "http_${response.status.value}",
            title = response.status.description,
        )
    }

    /**
     * Exchanges the refresh token for fresh tokens, persisting them. The [Mutex]
     * serializes concurrent refreshes: a later caller re-reads the stored tokens
     * and, if its 401'd access token differs from the current one, adopts them
     * instead of spending a second refresh.
     *
     * Only the rejection of the credential itself (401/403 from the refresh
     * endpoint) clears the stored tokens and emits [SessionEvent.Expired].
     * Any other refresh failure (transport error, other status, undecodable
     * body) returns false without clearing, so the surviving refresh token can
     * be retried on the next request.
     */
    internal suspend fun refresh(staleAccessToken: String?): Boolean = refreshMutex.withLock {
        // With no stored tokens there is nothing to refresh, so the caller keeps its 401.
        val current = tokens.get() ?: return@withLock false
        // A null stale token means the request went out unauthenticated, so a refresh is always
        // attempted.
        if (staleAccessToken != null && current.accessToken != staleAccessToken) {
            return@withLock true // another caller already refreshed; retry with the fresh token
        }
        val exchange = try {
            client.request(url("/v1/auth/refresh")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(RefreshRequest(current.refreshToken))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return@withLock false // transport failure: keep the tokens
        }
        if (!exchange.status.isSuccess()) {
            if (exchange.status == HttpStatusCode.Unauthorized ||
                exchange.status == HttpStatusCode.Forbidden
            ) {
                tokens.set(null)
                // tryEmit never suspends while the lock is held; with the buffer full the event is
                // dropped.
                sessionEvents.tryEmit(SessionEvent.Expired)
            }
            return@withLock false
        }
        // An undecodable success body is treated as transient: keep the tokens
        // for the next attempt rather than wiping the session.
        val fresh = try {
            exchange.body<AuthTokens>()
        } catch (_: Throwable) {
            null
        } ?: return@withLock false
        // Stored before returning true, so the retry's tokens.get() reads the new access token.
        tokens.set(fresh)
        true
    }
}

/**
 * Sets the JSON content type and [body]. A `null` body is sent as [NullBody].
 */
@OptIn(InternalAPI::class)
internal inline fun <reified B> HttpRequestBuilder.jsonBody(body: B) {
    // The JSON content type is set even for a null body.
    contentType(ContentType.Application.Json)
    if (body == null) {
        this.body = NullBody
        // B's type is kept so the null is handled for the declared type.
        bodyType = typeInfo<B>()
    } else if (body is OutgoingContent) {
        // Pre-built outgoing content is passed through as is.
        this.body = body
        // Pre-built content is sent without serialization, so no type info is needed.
        bodyType = null
    } else {
        this.body = body
        bodyType = typeInfo<B>()
    }
}
