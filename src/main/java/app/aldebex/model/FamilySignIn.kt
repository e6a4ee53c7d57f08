package app.aldebex.model

import kotlinx.serialization.Serializable

/** How a family member signs in. */
@Serializable
enum class FamilySignIn {
    /**
     * Serialized by constant name, so renaming one breaks previously encoded values.
     */
    OTP,
    PASSWORD,
}
