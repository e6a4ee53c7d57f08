/*
 * Three-valued serializable setting; kotlinx serialization writes each value by its constant name.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class EditMode { AUTO, ASK, OFF }
