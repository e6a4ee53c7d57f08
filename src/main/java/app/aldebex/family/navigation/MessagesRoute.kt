/*
 * Declares a serializable route value that carries a single seniorId string.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data class MessagesRoute(val seniorId: String)
