package app.aldebex.family.auth

import app.aldebex.model.FamilySignIn

/** One-shot events the auth screens react to. */
sealed interface AuthEvent {
    /** A name is needed before signing in; [phone] and [code] are kept for that step. */
    data class NeedName(val phone: String, val code: String) : AuthEvent

    /** The user is signed in; [isNewUser] is true for a fresh sign-up. */
    data class SignedIn(val isNewUser: Boolean) : AuthEvent

    /** The user picked another sign-in method. */
    data class UseMethod(val method: FamilySignIn) : AuthEvent

    /** A code was sent to [phone]; [devCode] may carry the code itself, [resendInSec] the resend delay. */
    data class CodeSent(val phone: String, val devCode: String?, val resendInSec: Int) : AuthEvent
}
