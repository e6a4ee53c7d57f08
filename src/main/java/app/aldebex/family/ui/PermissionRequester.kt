package app.aldebex.family.ui

/**
 * Asking for a permission, turned into taps.
 *
 * @param granted the permission already holds.
 * @param blocked Android no longer shows the dialog, so asking opens the
 *   system settings screen instead.
 * @param denied the request was refused.
 */
class PermissionRequester(
    val granted: Boolean,
    val blocked: Boolean,
    val denied: Boolean,
    val request: () -> Unit,
    val openSettings: () -> Unit,
) {
    /**
     * A tap runs only one of the two, and blocked decides it whatever granted or denied say.
     */
    fun requestOrOpenSettings() = (if (blocked) openSettings else request)()
}
