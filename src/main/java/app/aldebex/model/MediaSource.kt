package app.aldebex.model

import kotlinx.serialization.Serializable

/** Who produced a media item; serialized by constant name. */
@Serializable
enum class MediaSource { FAMILY }
