/*
 * Serializable route holding one seniorId string, with the same shape as MessagesRoute.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data class ModulesRoute(val seniorId: String)
