/*
 * Three serializable experience levels, encoded by their constant names.
 */
package app.aldebex.engine.blueprint

import kotlinx.serialization.Serializable

/**
 * Renaming a constant changes its serialized form.
 */
@Serializable
enum class DigitalExperience { NEWCOMER, REGULAR, FLUENT }
