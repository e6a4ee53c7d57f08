/*
 * Routes register events: SignedIn calls onSignedIn with no data, and UseMethod hands its method
 * to onUseMethod.
 */
package app.aldebex.family.auth

import app.aldebex.model.FamilySignIn
import kotlinx.coroutines.flow.FlowCollector

internal class RegisterEventCollector(private val onSignedIn: () -> Unit, private val onUseMethod: (FamilySignIn) -> Unit) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        if (value is AuthEvent.SignedIn) {
            onSignedIn()
        } else {
            // Events of neither type are dropped without effect.
            if (value is AuthEvent.UseMethod) {
                onUseMethod(value.method)
            }
        }
    }
}
