package app.aldebex.model

import kotlinx.serialization.Serializable

/** Where a dose log came from. */
@Serializable
enum class DoseSource { SENIOR, AUTO }
