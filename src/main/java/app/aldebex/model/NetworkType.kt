package app.aldebex.model

import kotlinx.serialization.Serializable

/** The device's connection at heartbeat time; serialized by constant name. */
@Serializable
enum class NetworkType { WIFI, CELLULAR, NONE }
