/*
 * Holds the one-time code screen's input, request and resend state for the UI.
 */
package app.aldebex.family.auth

import app.aldebex.family.core.UiText

/**
 * State of the one-time code screen.
 */
data class OtpUiState(
    val phone: String,
    val code: String = "",
    val devCode: String? = null,
    val loading: Boolean = false,
    val error: UiText? = null,
    val resendLeft: Int = 0,
) {
    /**
     * Exact length only: 5 or 7 characters give false.
     */
    val complete: Boolean get() = code.length == CODE_LENGTH

    companion object {
        const val CODE_LENGTH = 6
    }
}
