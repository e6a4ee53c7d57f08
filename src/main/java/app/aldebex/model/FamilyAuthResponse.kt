package app.aldebex.model

import kotlinx.serialization.Serializable

// Family auth response returns user + tokens directly
@Serializable
data class FamilyAuthResponse(
    val user: FamilyUser,
    val tokens: AuthTokens,
    val isNewUser: Boolean = false,
)
