package app.aldebex.family.home

import app.aldebex.family.core.UiText

/**
 * Estado de uma ação individual.
 */
sealed interface ActionState {
    data object Ready : ActionState

    /** Motivo pelo qual a ação está indisponível. */
    data class Disabled(val reason: UiText) : ActionState

    data class Busy(val label: UiText) : ActionState

    /**
     * With ok set to false, the finished action is marked as failed.
     */
    data class Done(val label: UiText, val ok: Boolean = true) : ActionState
}
