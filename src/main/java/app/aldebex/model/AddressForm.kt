/*
 * Serializable two-value enum, TO or SHOMA, encoded by constant name by default.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class AddressForm { TO, SHOMA }
