package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as PasswordSignInSubmitRefA; receiver must be a PasswordSignInViewModel.
 */
internal class PasswordSignInSubmitRefB(receiver: Any) : FunctionReferenceImpl(0, receiver, PasswordSignInViewModel::class.java, "submit", "submit()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as PasswordSignInViewModel).submit()
    }
}
