package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to toggleShow; receiver must be a RegisterViewModel.
 */
internal class RegisterToggleShowRef(receiver: Any) : FunctionReferenceImpl(0, receiver, RegisterViewModel::class.java, "toggleShow", "toggleShow()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as RegisterViewModel).toggleShow()
    }
}
