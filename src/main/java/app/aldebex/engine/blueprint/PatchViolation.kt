/*
 * Describes one broken rule, tied to the patch operation at opIndex.
 */
package app.aldebex.engine.blueprint

data class PatchViolation(
    val opIndex: Int,
    val code: ViolationCode,
    val message: String,
)
