package app.aldebex.model

import kotlinx.serialization.Serializable

/** Periodic device liveness and metrics report. */
@Serializable
data class Heartbeat(
    val at: Long,
    val battery: Int,
    val charging: Boolean,
    val lastActiveAt: Long,
    val appVersion: String,
    val osVersion: String? = null,
    val network: NetworkType? = null,
    val setupHealth: SetupHealth = SetupHealth(),
    val locationSharingActive: Boolean = false,
    val pendingOutbox: Int = 0,
    val timeZone: String? = null,
)
