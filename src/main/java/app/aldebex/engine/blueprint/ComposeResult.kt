package app.aldebex.engine.blueprint

import app.aldebex.model.Blueprint

/** A composed blueprint and the seed that reproduces it. */
data class ComposeResult(
    val blueprint: Blueprint,
    /** The seed actually used. */
    val seed: Long,
)
