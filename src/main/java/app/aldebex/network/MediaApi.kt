/*
 * Wraps the media endpoints (multipart upload, raw content download and metadata lookup) over the
 * client, JSON codec, token store and refresh call that HttpCore holds. Past upload's size check,
 * each method builds its request in a local send function and sends it with the current access
 * token. On a 401 it retries once if core.refresh succeeds. A success body is decoded to the
 * result type. A decode error becomes a Failure, a non-success status becomes a Failure from
 * core.problemOf, and a thrown exception becomes a NetworkError, while CancellationException is
 * rethrown.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.ProblemDetails

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/**
 * Media upload, download and metadata calls on top of the [HttpCore] plumbing.
 */
class MediaApi internal constructor(private val core: HttpCore) {

    /**
     * `POST /v1/media` (multipart). [meta] is sent as a JSON form field next to the [bytes].
     * Bearer-authed. Returns the registered [MediaMeta].
     */
    suspend fun upload(
        meta: MediaUploadMeta,
        bytes: ByteArray,
        fileName: String = "upload",
        idempotencyKey: String? = null,
    ): ApiResult<MediaMeta> {
        // 10 MiB upload cap.
        if (bytes.size > 10_485_760L) {
            // With 10_485_760 = 10 × 1024 × 1024, a file of exactly that size still goes out,
            // while 10_485_761 bytes returns this 413 Failure without encoding meta or touching
            // the network.
            return ApiResult.Failure(ProblemDetails.of(413, "payload_too_large", "File too large"))
        }
        // The multipart `meta` field is the JSON-serialized MediaUploadMeta.
        val metaJson = core.json.encodeToString(MediaUploadMeta.serializer(), meta)
        // The key is resolved once here, so the first attempt and the retry after a token refresh
        // carry the same Idempotency-Key value; when it is null, no such header is sent.
        val key = core.key(idempotencyKey)

        return try {
            // Defined locally so the retry can rebuild the whole request, multipart body included,
            // with a fresh token; a null token just leaves out the Authorization header.
            suspend fun send(token: String?) = core.client.request {
                url(core.url("/v1/media"))
                method = HttpMethod.Post
                token?.let { header(io.ktor.http.HttpHeaders.Authorization, "Bearer $it") }
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append("meta", metaJson)
                            append("file", bytes, Headers.build {
                                append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                                append(HttpHeaders.ContentType, "application/octet-stream")
                            })
                        },
                    ),
                )
            }
            var token = core.tokens.get()?.accessToken
            var response = send(token)
            // Only a 401 whose refresh call returns true triggers the retry, and only once;
            // refresh gets the token that was rejected, and a second 401 falls through to
            // problemOf like any other error status.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                token = core.tokens.get()?.accessToken
                response = send(token)
            }
            if (response.status.isSuccess()) {
                // The inner try keeps a decode error apart from transport errors: it becomes a
                // client.bad_response Failure with the real HTTP status, for example 200, instead
                // of a NetworkError.
                try {
                    ApiResult.Success(response.body<MediaMeta>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
                }
            } else {
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            // Cancellation must reach the calling coroutine, so it is rethrown before the generic
            // catch below could turn it into a NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** Downloads the media content. Bearer-authed; returns the raw bytes. */
    suspend fun download(mediaId: String): ApiResult<ByteArray> {
        // The path is built once, outside send, so both the first attempt and the retry after a
        // refresh hit the same URL.
        val path = ApiPaths.Media.content(mediaId)

        return try {
            suspend fun send(token: String?) = core.client.request {
                url(core.url(path))
                method = HttpMethod.Get
                token?.let { header(io.ktor.http.HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
            }
            var token = core.tokens.get()?.accessToken
            var response = send(token)
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                token = core.tokens.get()?.accessToken
                response = send(token)
            }
            if (response.status.isSuccess()) {
                try {
                    // The entire response content is read into a single ByteArray, so its size
                    // sets the memory used here.
                    ApiResult.Success(response.body<ByteArray>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
                }
            } else {
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** Fetches the media metadata. Bearer-authed. */
    suspend fun meta(mediaId: String): ApiResult<MediaMeta> {
        // Same request, refresh and error flow as download, against ApiPaths.Media.meta, but the
        // body is decoded into MediaMeta as upload does.
        val path = ApiPaths.Media.meta(mediaId)

        return try {
            suspend fun send(token: String?) = core.client.request {
                url(core.url(path))
                method = HttpMethod.Get
                token?.let { header(io.ktor.http.HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
            }
            var token = core.tokens.get()?.accessToken
            var response = send(token)
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                token = core.tokens.get()?.accessToken
                response = send(token)
            }
            if (response.status.isSuccess()) {
                try {
                    ApiResult.Success(response.body<MediaMeta>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
                }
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
