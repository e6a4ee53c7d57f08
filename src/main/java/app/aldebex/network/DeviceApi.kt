package app.aldebex.network

/** Device-side calls; the family app makes none of them yet. */
class DeviceApi internal constructor(private val core: HttpCore)
