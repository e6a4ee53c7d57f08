package app.aldebex.family.data.repo

/**
 * A suspend callback that ignores the given string and does nothing.
 */
val seniorsRepositoryNoOp: suspend (String) -> Unit = {}
