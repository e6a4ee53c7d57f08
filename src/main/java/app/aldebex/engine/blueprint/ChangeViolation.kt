package app.aldebex.engine.blueprint

/** A rule broken by a blueprint change. */
data class ChangeViolation(
    /** The offending change. */
    val changeIndex: Int,
    val code: ViolationCode,
    val message: String,
    /** The operation inside the change that is at fault, where one is. */
    val opIndex: Int? = null,
)
