/*
 * Routes AuthEvent values to two callbacks: NeedName passes its phone and code on, and SignedIn
 * passes whether the user is new.
 */
package app.aldebex.family.auth

import kotlinx.coroutines.flow.FlowCollector

internal class OtpAuthEventCollector(
    private val onNeedName: (phone: String, code: String) -> Unit,
    private val onSignedIn: (isNewUser: Boolean) -> Unit,
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        // Any other event, such as CodeSent or UseMethod, matches neither branch and is dropped.
        if (value is AuthEvent.NeedName) {
            onNeedName(value.phone, value.code)
        } else if (value is AuthEvent.SignedIn) {
            onSignedIn(value.isNewUser)
        }
    }
}
