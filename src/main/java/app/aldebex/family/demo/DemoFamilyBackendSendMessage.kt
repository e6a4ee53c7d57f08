/*
 * Simulates a delayed read receipt: stamps the message's read time and emits a MessageReceived
 * payload for the senior.
 */
package app.aldebex.family.demo

import app.aldebex.model.FamilyMessage
import app.aldebex.model.RealtimePayload
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun DemoFamilyBackend.sendMessageLocked(
    senior: DemoSenior,
    message: FamilyMessage,
) {
    // Waits before taking the lock, so the mutex stays free for other calls during the pause.
    delay(9_000)
    mutex.withLock {
        val index = senior.messages.indexOfFirst { it.id == message.id }
        if (index >= 0) {
            senior.messages[index] = senior.messages[index].copy(readAt = now())
            emit(senior.id, RealtimePayload.MessageReceived(senior.messages[index]))
        }
    }
}
