package app.aldebex.engine.blueprint

import app.aldebex.model.AddressForm
import kotlinx.serialization.Serializable

/** Speech profile: clarity, address form, dialect. */
@Serializable
data class SpeechProfile(
    val clarity: Need = Need.NONE,
    val addressForm: AddressForm = AddressForm.SHOMA,
    val dialect: String? = null,
)
