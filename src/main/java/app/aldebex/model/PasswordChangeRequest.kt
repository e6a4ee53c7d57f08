/*
 * Serializable password-change body holding the current and new passwords.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

// 改密码请求：当前密码 + 新密码；toString 不输出密码。
@Serializable
data class PasswordChangeRequest(
    val currentPassword: String,
    val newPassword: String,
) {
    /**
     * Overrides the data-class default, which would print every field.
     */
    override fun toString(): String = "PasswordChangeRequest(***)"
}
