package app.aldebex.family.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference; receiver must be a ChangePasswordViewModel, else invoke throws
 * ClassCastException.
 */
internal class ChangePasswordCurrentRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ChangePasswordViewModel::class.java, "onCurrent", "onCurrent(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as ChangePasswordViewModel).onCurrent(value)
    }
}
