package app.aldebex.model

import kotlinx.serialization.Serializable

/** Per-field error. */
@Serializable
data class FieldError(val field: String, val message: String, val code: String? = null)
