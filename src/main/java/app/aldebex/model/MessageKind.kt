/*
 * Serializable enum naming a message's kind: text, photo or voice.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable enum class MessageKind { TEXT, PHOTO, VOICE }
