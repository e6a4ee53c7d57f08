/*
 * Returns the override when it is non-blank and the default otherwise; @Volatile makes an override
 * written on one thread visible to readers on others.
 */
package app.aldebex.network

/** [BaseUrlProvider] whose value can be overridden. Null/blank override → default. */
class MutableBaseUrlProvider(private val default: String) : BaseUrlProvider {
    @Volatile var `override`: String? = null
    override fun baseUrl(): String = `override`?.takeIf { it.isNotBlank() } ?: default
}
