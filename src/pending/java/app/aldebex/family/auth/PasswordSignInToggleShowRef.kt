package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to toggleShow; receiver must be a PasswordSignInViewModel.
 */
internal class PasswordSignInToggleShowRef(receiver: Any) : FunctionReferenceImpl(0, receiver, PasswordSignInViewModel::class.java, "toggleShow", "toggleShow()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as PasswordSignInViewModel).toggleShow()
    }
}
