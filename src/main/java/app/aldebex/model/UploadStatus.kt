package app.aldebex.model

import kotlinx.serialization.Serializable

/** Where an uploaded media item stands; serialized by constant name. */
@Serializable
enum class UploadStatus { PROCESSING, READY }
