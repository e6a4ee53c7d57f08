/*
 * Immutable link form state holding the inputs, loading, scanning and error values.
 */
package app.aldebex.family.link

import app.aldebex.family.core.UiText

data class LinkUiState(
    val code: String = "",
    val relation: String = "",
    val note: String = "",
    val loading: Boolean = false,
    val scanning: Boolean = false,
    val error: UiText? = null,
) {
    /**
     * The code must be exactly six characters long, so a five-character code gives false.
     */
    val canSubmit: Boolean get() = code.length == 6 && relation.isNotBlank() && !loading
}
