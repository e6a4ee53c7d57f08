package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Password registration request body. The hand-written [toString] redacts the password
 * (plus the phone).
 */
@Serializable
data class PasswordRegisterRequest(
    val phone: String,
    val password: String,
    val displayName: String,
) {
    /**
     * The generated data-class toString would print the phone and password into logs, while
     * displayName stays readable.
     */
    override fun toString(): String = "PasswordRegisterRequest(phone=***, password=***, displayName=$displayName)"
}
