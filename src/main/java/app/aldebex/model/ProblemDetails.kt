package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Problem details document (RFC 9457), the error shape of the API.
 *
 * The fields are flat top-level JSON fields: [code], [errors], [retryAfterSec], [requiredScope]
 * sit beside [type], [title], [status], [detail], [instance].
 */
@Serializable
data class ProblemDetails(
    /** URI identifying the problem type; defaults to about:blank when none is specified. */
    val type: String = "about:blank",
    val title: String,
    val status: Int,
    /** Machine-readable problem code. */
    val code: String,
    val detail: String? = null,
    /** Request path the problem refers to. */
    val instance: String? = null,
    /** Field-level failures; empty by default. */
    val errors: List<FieldError> = emptyList(),
    /** Retry hint in seconds. */
    val retryAfterSec: Int? = null,
    /** The scope the caller's token lacked. */
    val requiredScope: Scope? = null,
) {
    /**
     * of() appends code to TYPE_BASE as-is, with no escaping or added separator, so TYPE_BASE
     * keeps its trailing slash; a code "quota" yields type TYPE_BASE + "quota". Documents from
     * of() never carry the about:blank default, and leave instance, errors, retryAfterSec and
     * requiredScope unset.
     */
    companion object {
        /** Media type for problem documents. */
        const val CONTENT_TYPE = "application/problem+json"

        /** Base URI for problem type URIs; the code is appended to it. */
        const val TYPE_BASE = "https://apiservice.example/problems/"

        /**
         * Builds a problem document with the type URI derived from [code].
         */
        fun of(
            status: Int,
            code: String,
            title: String,
            detail: String? = null,
        ): ProblemDetails =
            ProblemDetails(
                type = "$TYPE_BASE$code",
                title = title,
                status = status,
                code = code,
                detail = detail,
            )
    }
}
