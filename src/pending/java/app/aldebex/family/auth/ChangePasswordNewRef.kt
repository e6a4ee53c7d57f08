package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards each string to onNew; receiver must be a ChangePasswordViewModel.
 */
internal class ChangePasswordNewRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ChangePasswordViewModel::class.java, "onNew", "onNew(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as ChangePasswordViewModel).onNew(value)
    }
}
