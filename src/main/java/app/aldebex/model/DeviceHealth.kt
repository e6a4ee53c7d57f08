package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * A senior's device liveness: whether it is online, the last observed
 * heartbeat and when it last synced.
 */
@Serializable
data class DeviceHealth(
    val seniorId: String,
    val online: Boolean,
    val lastHeartbeat: Heartbeat? = null,
    val lastSyncAt: Long? = null,
)
