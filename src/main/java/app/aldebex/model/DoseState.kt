package app.aldebex.model

import kotlinx.serialization.Serializable

/** A dose log's state. A dose with no log at all is UNLOGGED. */
@Serializable
enum class DoseState { TAKEN, LATER, UNSURE, UNLOGGED }
