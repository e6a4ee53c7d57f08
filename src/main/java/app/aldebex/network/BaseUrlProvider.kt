package app.aldebex.network

/**
 * Resolves the Aldebex server base URL dynamically per request.
 */
interface BaseUrlProvider {
    /**
     * This is consulted per request, so the returned URL may change between calls.
     */
    fun baseUrl(): String
}
