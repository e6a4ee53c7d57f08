/*
 * Serializable login body pairing a phone number with a plaintext password.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

// 密码登录请求：手机号 + 明文密码；toString 不输出两者。
@Serializable
data class PasswordLoginRequest(
    val phone: String,
    val password: String,
) {
    /**
     * The generated data-class toString would expose both fields.
     */
    override fun toString(): String = "PasswordLoginRequest(phone=***, password=***)"
}
