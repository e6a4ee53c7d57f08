/*
 * Immutable registration form state: field inputs, an error per field, a general error, and
 * loading and account-exists flags.
 */
package app.aldebex.family.auth

import app.aldebex.family.core.UiText

data class RegisterState(
    val name: String = "",
    val phone: String = "",
    val password: String = "",
    val repeat: String = "",
    val showPassword: Boolean = false,
    val loading: Boolean = false,
    val nameError: UiText? = null,
    val phoneError: UiText? = null,
    val passwordError: UiText? = null,
    val repeatError: UiText? = null,
    val error: UiText? = null,
    val accountExists: Boolean = false,
) {
    /**
     * Phone and password are masked and repeat is left out, so logging this state does not print
     * them.
     */
    override fun toString() =
        "RegisterState(name=$name, phone=***, password=***, loading=$loading, error=$error)"
}
