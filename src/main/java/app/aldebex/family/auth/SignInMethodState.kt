/*
 * Holds an optional sign-in method, null by default.
 */
package app.aldebex.family.auth

import app.aldebex.model.FamilySignIn

data class SignInMethodState(
    val method: FamilySignIn? = null,
)
