/*
 * Persists in the stored settings that the notification permission prompt was already asked.
 */
package app.aldebex.family.link

import app.aldebex.family.AppContainer

suspend fun markNotificationPromptShown(container: AppContainer) {
    container.settings.update { it.copy(askedNotificationPermission = true) }
}
