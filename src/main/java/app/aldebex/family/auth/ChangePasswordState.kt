/*
 * Holds the change-password form: three password inputs, a visibility flag, a loading flag, and
 * per-field and general error texts; toString hides the passwords and shows only loading and
 * error.
 */
package app.aldebex.family.auth

import app.aldebex.family.core.UiText

data class ChangePasswordState(
    val current: String = "",
    val new: String = "",
    val repeat: String = "",
    val showPassword: Boolean = false,
    val loading: Boolean = false,
    val currentError: UiText? = null,
    val newError: UiText? = null,
    val repeatError: UiText? = null,
    val error: UiText? = null,
) {
    // Keeps the password fields out of the default data-class toString().
    override fun toString(): String = "ChangePasswordState(***, loading=$loading, error=$error)"
}
