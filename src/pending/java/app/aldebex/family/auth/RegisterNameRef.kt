package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards each string to onName; receiver must be a RegisterViewModel.
 */
internal class RegisterNameRef(receiver: Any) : FunctionReferenceImpl(1, receiver, RegisterViewModel::class.java, "onName", "onName(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as RegisterViewModel).onName(value)
    }
}
