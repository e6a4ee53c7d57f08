package app.aldebex.engine.blueprint

import app.aldebex.model.BlueprintReason

/**
 * One decision's output: the [value] it decided, and the [why], the
 * structured reason behind it (if any).
 */
data class Decision<out T>(val value: T, val why: BlueprintReason? = null)
