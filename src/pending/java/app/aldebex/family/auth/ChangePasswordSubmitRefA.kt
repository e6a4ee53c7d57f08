package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as ChangePasswordSubmitRefB; receiver must be a ChangePasswordViewModel.
 */
internal class ChangePasswordSubmitRefA(receiver: Any) : FunctionReferenceImpl(0, receiver, ChangePasswordViewModel::class.java, "submit", "submit()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as ChangePasswordViewModel).submit()
    }
}
