/*
 * Routes AuthEvent values to two callbacks: CodeSent passes its phone, possibly null devCode and
 * resend delay in seconds, and UseMethod passes the chosen sign-in method.
 */
package app.aldebex.family.auth

import app.aldebex.model.FamilySignIn

import kotlinx.coroutines.flow.FlowCollector

internal class OtpPhoneAuthEventCollector(
    private val onCodeSent: (phone: String, devCode: String?, resendInSec: Int) -> Unit,
    private val onUseMethod: (FamilySignIn) -> Unit,
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        // NeedName and SignedIn reach the else branch and do nothing here.
        when (value) {
            is AuthEvent.CodeSent -> onCodeSent(value.phone, value.devCode, value.resendInSec)
            is AuthEvent.UseMethod -> onUseMethod(value.method)
            else -> Unit
        }
    }
}
