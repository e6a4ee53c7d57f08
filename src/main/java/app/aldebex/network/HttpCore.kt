package app.aldebex.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

/**
 * Sets the JSON content type and [body]. A `null` body is sent as [NullBody].
 */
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
