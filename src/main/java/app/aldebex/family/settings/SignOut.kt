/*
 * Signs the user out through the container from the settings screen.
 */
package app.aldebex.family.settings

import app.aldebex.family.AppContainer

internal suspend fun signOutFromSettings(c: AppContainer) {
            c.signOut()
}
