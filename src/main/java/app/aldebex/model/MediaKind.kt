/*
 * Serializable media categories; each kind selects which allowed MIME type set applies.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class MediaKind { PHOTO, VOICE }
