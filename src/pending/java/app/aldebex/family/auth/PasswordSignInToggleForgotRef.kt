package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to toggleForgot; receiver must be a PasswordSignInViewModel.
 */
internal class PasswordSignInToggleForgotRef(receiver: Any) : FunctionReferenceImpl(0, receiver, PasswordSignInViewModel::class.java, "toggleForgot", "toggleForgot()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as PasswordSignInViewModel).toggleForgot()
    }
}
