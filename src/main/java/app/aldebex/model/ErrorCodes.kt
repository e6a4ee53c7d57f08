package app.aldebex.model

/**
 * Domain error codes the Android client branches on.
 *
 * Client-side codes ([BAD_RESPONSE]) carry a "client." prefix so they can never collide with a
 * server code of the same name.
 */
object ErrorCodes {
    // Session lifecycle
    const val INVALID_STATE = "invalid_state"
    /**
     * These values are matched against server strings as-is; editing one silently stops that
     * branch from matching.
     */
    const val UNAUTHORIZED = "unauthorized"
    const val FORBIDDEN = "forbidden"
    const val SCOPE_DENIED = "scope_denied"
    const val WRONG_PRINCIPAL = "wrong_principal"
    const val TOKEN_EXPIRED = "token_expired"

    // Throttling / transient signals
    const val RATE_LIMITED = "rate_limited"
    const val UNAVAILABLE = "unavailable"

    // PIN setup
    const val CODE_NOT_FOUND = "code_not_found"
    const val CODE_EXPIRED = "code_expired"
    const val ALREADY_LINKED = "already_linked"
    const val INVALID_PHONE = "invalid_phone"

    // Email sign-in
    const val INVALID_CREDENTIALS = "invalid_credentials"
    const val ACCOUNT_EXISTS = "account_exists"
    /**
     * OTP_INVALID and OTP_EXPIRED are separate codes, so each needs its own branch.
     */
    const val OTP_INVALID = "otp_invalid"
    const val OTP_EXPIRED = "otp_expired"
    const val OTP_DISABLED = "otp_disabled"
    const val PASSWORD_DISABLED = "password_disabled"

    // Edit
    const val UNSAFE_CHANGE = "unsafe_change"
    const val ALREADY_DECIDED = "already_decided"
    /**
     * Distinct from UNAVAILABLE; a check for one never matches the other.
     */
    const val AI_UNAVAILABLE = "ai_unavailable"

    // Location
    const val LINK_NOT_ACTIVE = "link_not_active"
    const val LOCATION_NOT_SHARED = "location_not_shared"

    // Talk
    const val TALK_OFFLINE = "talk_offline"
    const val TALK_QUIET_HOURS = "talk_quiet_hours"
    const val TALK_BUSY = "talk_busy"

    // Request validation
    const val BAD_REQUEST = "bad_request"
    const val VALIDATION_FAILED = "validation_failed"
    const val PAYLOAD_TOO_LARGE = "payload_too_large"
    const val UNSUPPORTED_MEDIA_TYPE = "unsupported_media_type"

    // Resource / state
    const val NOT_FOUND = "not_found"
    const val CONFLICT = "conflict"

    /**
     * Distinct from CONFLICT; code branching on CONFLICT does not see this one.
     */
    const val VERSION_CONFLICT = "version_conflict"
    const val INTERNAL = "internal"

    /** "client.bad_response" — a client-side code, not one sent by the server. */
    const val BAD_RESPONSE = "client.bad_response"
}
