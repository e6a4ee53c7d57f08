/*
 * Serializable enum telling whether a message goes to or from the senior.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable enum class MessageDirection { TO_SENIOR, FROM_SENIOR }
