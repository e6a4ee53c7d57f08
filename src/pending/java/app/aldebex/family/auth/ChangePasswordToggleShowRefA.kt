package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One of three identical toggleShow references; receiver must be a ChangePasswordViewModel.
 */
internal class ChangePasswordToggleShowRefA(receiver: Any) : FunctionReferenceImpl(0, receiver, ChangePasswordViewModel::class.java, "toggleShow", "toggleShow()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as ChangePasswordViewModel).toggleShow()
    }
}
