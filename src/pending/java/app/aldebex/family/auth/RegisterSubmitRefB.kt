package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as RegisterSubmitRefA; receiver must be a RegisterViewModel.
 */
internal class RegisterSubmitRefB(receiver: Any) : FunctionReferenceImpl(0, receiver, RegisterViewModel::class.java, "submit", "submit()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as RegisterViewModel).submit()
    }
}
