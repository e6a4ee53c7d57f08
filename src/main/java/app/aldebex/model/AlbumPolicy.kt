package app.aldebex.model

import kotlinx.serialization.Serializable

/** Whether an uploaded item may show in the senior's album; serialized by constant name. */
@Serializable
enum class AlbumPolicy { PENDING }
