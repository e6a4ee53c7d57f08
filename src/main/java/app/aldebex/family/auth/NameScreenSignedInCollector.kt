/*
 * Collects AuthEvent values and calls onSignedIn only for SignedIn, ignoring every other event.
 */
package app.aldebex.family.auth

import kotlinx.coroutines.flow.FlowCollector

internal class NameScreenSignedInCollector(
    private val onSignedIn: () -> Unit,
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        if (value is AuthEvent.SignedIn) onSignedIn()
    }
}
