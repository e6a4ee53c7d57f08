package app.aldebex.family.sync

/**
 * Push delivery seam.
 *
 * [register] yields an endpoint or null; incoming messages are handed to [onMessage].
 */
interface PushGateway {

    /** Is push available in this build / on this device at all. */
    val available: Boolean

    /** (Re)obtain the endpoint. */
    suspend fun register(): String?

    /** A push message arrived. */
    fun onMessage(data: Map<String, String>)
}
