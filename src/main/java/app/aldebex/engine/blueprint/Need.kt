package app.aldebex.engine.blueprint

import kotlinx.serialization.Serializable

/** Coarse need level. */
@Serializable
enum class Need { NONE, SOME, HIGH }
