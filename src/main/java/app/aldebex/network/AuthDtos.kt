package app.aldebex.network

import kotlinx.serialization.Serializable

/** Body of `POST /v1/auth/challenge`. */
@Serializable
data class ChallengeRequestDto(val publicKey: String)

/** A challenge for the key to sign. */
@Serializable
data class ChallengeDto(val challengeId: String, val challenge: String)

/** Body of `POST /v1/auth/verify`: the signed challenge. */
@Serializable
data class VerifyRequestDto(
    val publicKey: String,
    val signature: String,
    val deviceId: String,
    val challengeId: String,
    val inviteCode: String? = null,
)

/** Tokens answered by `POST /v1/auth/verify`. */
@Serializable
data class TokenDto(val accessToken: String, val refreshToken: String)
