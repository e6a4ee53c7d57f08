package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference; receiver must be a PasswordSignInViewModel, else invoke throws
 * ClassCastException.
 */
internal class PasswordSignInPhoneRef(receiver: Any) : FunctionReferenceImpl(1, receiver, PasswordSignInViewModel::class.java, "onPhone", "onPhone(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as PasswordSignInViewModel).onPhone(value)
    }
}
