/*
 * Wraps the requester's requestOrOpenSettings call as a no-argument callback.
 */
package app.aldebex.family.link

import app.aldebex.family.ui.PermissionRequester

class NotificationPermissionRequestHandler(private val requester: PermissionRequester) : () -> Unit {
    override fun invoke() =
        requester.requestOrOpenSettings()
}
