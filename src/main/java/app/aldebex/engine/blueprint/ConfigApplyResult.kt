package app.aldebex.engine.blueprint

import app.aldebex.model.SeniorConfig

/**
 * Outcome of applying a config change: either the change is accepted, with
 * the new [SeniorConfig], or it is rejected with the specific violations.
 */
sealed interface ConfigApplyResult {
    /**
     * Holds the resulting config; blueprintChanged flags whether the blueprint also changed.
     */
    data class Applied(val config: SeniorConfig, val blueprintChanged: Boolean) : ConfigApplyResult

    data class Rejected(val violations: List<ChangeViolation>) : ConfigApplyResult
}
