package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards each string to onPassword; receiver must be a RegisterViewModel.
 */
internal class RegisterPasswordRef(receiver: Any) : FunctionReferenceImpl(1, receiver, RegisterViewModel::class.java, "onPassword", "onPassword(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as RegisterViewModel).onPassword(value)
    }
}
