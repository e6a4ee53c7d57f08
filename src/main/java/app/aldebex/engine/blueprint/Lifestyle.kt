package app.aldebex.engine.blueprint

import app.aldebex.model.ModuleId
import app.aldebex.model.QuietHours
import kotlinx.serialization.Serializable

/**
 * Lifestyle signals.
 */
@Serializable
data class Lifestyle(
    val livesAlone: Boolean = false,
    val takesMedication: Boolean = true,
    /** Modules the person is interested in. */
    val interests: Set<ModuleId> = emptySet(),
    val quietHours: QuietHours? = null,
)
