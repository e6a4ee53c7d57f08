/*
 * Four serializable outcomes that an SosEvent can record in its nullable outcome field.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class SosOutcome { OK, FALSE_ALARM, HELPED, OTHER }
