/*
 * Fills a ktor FormBuilder with two parts: a meta part holding the given JSON string as
 * application/json, then a file part with the raw bytes. The file part is typed by meta.mimeType
 * and carries fileName in its Content-Disposition.
 */
package app.aldebex.network

import app.aldebex.model.MediaUploadMeta
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

/** Multipart body for media upload: a small JSON `meta` part + the raw `file` bytes. */
internal class UploadFormData(
    private val metaJson: String,
    private val bytes: ByteArray,
    private val meta: MediaUploadMeta,
    private val fileName: String,
) : (FormBuilder) -> Unit {
    override fun invoke(formData: FormBuilder) {
        formData.append("meta", metaJson, HeadersBuilder().apply { append(HttpHeaders.ContentType, "application/json") }.build())
        formData.append(
            "file",
            bytes,
            HeadersBuilder().apply {
                append(HttpHeaders.ContentType, meta.mimeType)
                append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
            }.build(),
        )
    }
}
