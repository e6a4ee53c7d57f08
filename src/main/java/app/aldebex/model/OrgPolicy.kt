package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Organization policy: which modules are allowed, accessibility floors and an accent.
 * Null fields mean the policy does not set that value.
 */
@Serializable
data class OrgPolicy(
    val id: String,
    val name: String,
    val allowedModules: Set<ModuleId>? = null,
    val accent: String? = null,
    val minTargetDp: Int? = null,
    val minTypeScale: Float? = null,
    val minConfirm: ConfirmLevel? = null,
    val sosCountdownS: Int? = null,
    val forceCaptions: Boolean = false
)
