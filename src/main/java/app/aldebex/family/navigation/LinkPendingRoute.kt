/*
 * Serializable destination that carries the seniorId and seniorName strings; equality compares
 * both fields.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data class LinkPendingRoute(val seniorId: String, val seniorName: String)
