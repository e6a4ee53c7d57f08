/*
 * Phone-entry form state that is valid only when the phone normalizes as an Iranian mobile number.
 */
package app.aldebex.family.auth

import app.aldebex.family.core.Phones
import app.aldebex.family.core.UiText

data class PhoneUiState(
    val phone: String = "",
    val loading: Boolean = false,
    val error: UiText? = null,
) {
    val valid: Boolean get() = Phones.normalizeIranMobile(phone) != null
}
