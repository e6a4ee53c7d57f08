/*
 * Serializable enum of the three mood values: good, okay, bad.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable enum class Mood { GOOD, OKAY, BAD }
