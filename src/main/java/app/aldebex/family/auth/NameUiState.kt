/*
 * Name form state; valid only when the trimmed name has 2–40 characters.
 */
package app.aldebex.family.auth

import app.aldebex.family.core.UiText

data class NameUiState(
    val name: String = "",
    val loading: Boolean = false,
    val error: UiText? = null,
) {
    val valid: Boolean get() = name.trim().length in 2..40
}
