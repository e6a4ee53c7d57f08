package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** Registration — optional pre-filled phone. */
@Serializable
data class RegisterRoute(val phone: String = "")
