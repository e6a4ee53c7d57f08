/*
 * Bundles six Int counts and a nullable Long nextDueAt into one read-only value with data-class
 * equality and copy.
 */
package app.aldebex.family.demo

data class MedsCount(
    val total: Int,
    val taken: Int,
    val later: Int,
    val unsure: Int,
    val unlogged: Int,
    val upcoming: Int,
    val nextDueAt: Long?,
)
