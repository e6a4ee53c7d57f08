/*
 * Serializable three-value enum naming a change kind, encoded by entry name.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class ZoneChange { CREATED, UPDATED, DELETED }
