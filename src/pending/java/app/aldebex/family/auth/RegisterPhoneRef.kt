package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards each string to onPhone; receiver must be a RegisterViewModel.
 */
internal class RegisterPhoneRef(receiver: Any) : FunctionReferenceImpl(1, receiver, RegisterViewModel::class.java, "onPhone", "onPhone(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as RegisterViewModel).onPhone(value)
    }
}
