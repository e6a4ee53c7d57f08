/*
 * Serializable route carrying the phone and code strings together as two fields.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data class NameRoute(val phone: String, val code: String)
