/*
 * Appends one multipart part named image, carrying the raw bytes with their content type and
 * filename headers.
 */
package app.aldebex.network

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

internal class ReadFormDataBlock(
    private val image: ByteArray,
    private val mimeType: String,
    private val fileName: String
) : (FormBuilder) -> Unit {
    /**
     * Each call appends the part again, so invoking twice on one builder yields two image parts.
     */
    override fun invoke(formData: FormBuilder) {
        formData.append(
            key = "image",
            value = image,
            headers = Headers.build {
                append(HttpHeaders.ContentType, mimeType)
                append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
            }
        )
    }
}
