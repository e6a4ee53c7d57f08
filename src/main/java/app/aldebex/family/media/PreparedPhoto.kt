package app.aldebex.family.media

/** A JPEG frame plus its dimensions. */
data class PreparedPhoto(val jpeg: ByteArray, val width: Int, val height: Int)
