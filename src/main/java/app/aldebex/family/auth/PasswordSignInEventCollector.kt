/*
 * Routes sign-in events: SignedIn passes its isNewUser flag to onSignedIn, and UseMethod passes
 * its method to onUseMethod.
 */
package app.aldebex.family.auth

import app.aldebex.model.FamilySignIn
import kotlinx.coroutines.flow.FlowCollector

internal class PasswordSignInEventCollector(private val onSignedIn: (Boolean) -> Unit, private val onUseMethod: (FamilySignIn) -> Unit) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        if (value is AuthEvent.SignedIn) {
            onSignedIn(value.isNewUser)
        } else {
            // Events of neither type are ignored.
            if (value is AuthEvent.UseMethod) {
                onUseMethod(value.method)
            }
        }
    }
}
