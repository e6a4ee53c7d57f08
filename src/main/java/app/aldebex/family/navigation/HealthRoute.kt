/*
 * Serializable destination that carries one seniorId string; as a data class, instances compare by
 * value.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data class HealthRoute(val seniorId: String)
