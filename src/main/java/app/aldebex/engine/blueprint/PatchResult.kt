/*
 * Outcome of a patch: the resulting blueprint, or a rejection listing its violations.
 */
package app.aldebex.engine.blueprint

import app.aldebex.model.Blueprint

sealed interface PatchResult {
    data class Applied(val blueprint: Blueprint) : PatchResult
    data class Rejected(val violations: List<PatchViolation>) : PatchResult
}
