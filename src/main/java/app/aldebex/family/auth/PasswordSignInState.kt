/*
 * Immutable form state for phone-and-password sign-in, with a derived submit flag and a string
 * form that hides the credentials.
 */
package app.aldebex.family.auth

import app.aldebex.family.core.UiText

data class PasswordSignInState(
    val phone: String = "",
    val password: String = "",
    val showPassword: Boolean = false,
    val loading: Boolean = false,
    val error: UiText? = null,
    val forgotOpen: Boolean = false,
) {
    /**
     * A blank phone fails, but a password of only spaces passes.
     */
    val canSubmit: Boolean get() = phone.isNotBlank() && password.isNotEmpty() && !loading

    // Phone and password are masked.
    override fun toString(): String =
        "PasswordSignInState(phone=***, password=***, loading=$loading, error=$error)"
}
