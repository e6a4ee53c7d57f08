/*
 * Waits 15 s for proposals needing approval, 2.5 s otherwise, then decides under the backend
 * mutex.
 */
package app.aldebex.family.demo

import app.aldebex.model.Proposal
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun DemoFamilyBackend.decideAfterDelay(p: Proposal, s: DemoSenior) {
    delay(if (p.requiresApproval) 15_000L else 2_500L)
    mutex.withLock { decide(s, p.id) }
}
