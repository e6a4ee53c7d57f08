package app.aldebex.family.talk

import app.aldebex.family.ui.PermissionRequester
import kotlinx.coroutines.CoroutineScope

// Starts the call when the microphone permission is granted, otherwise asks for it.
internal class TalkStartCallAction(
    private val hasMic: Boolean,
    private val vm: TalkViewModel,
    private val mic: PermissionRequester,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        // Mic permission is fixed at construction, so a grant from this request does not start the
        // call during this invocation.
        if (hasMic) vm.startCall() else mic.request()
    }
}
