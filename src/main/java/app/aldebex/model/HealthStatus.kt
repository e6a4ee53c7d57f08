/*
 * Serializable health report: status and version strings plus a Long serverTime.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class HealthStatus(val status: String, val version: String, val serverTime: Long)
