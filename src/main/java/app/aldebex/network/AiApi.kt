package app.aldebex.network

/** Assistant calls; the family app makes none of them yet. */
class AiApi internal constructor(private val core: HttpCore)
