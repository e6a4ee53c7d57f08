package app.aldebex.family.map

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * No-argument callback that calls requestUpdate; the receiver must be a MapViewModel.
 */
private class BottomCardRequestUpdate(receiver: Any) : FunctionReferenceImpl(0, receiver, MapViewModel::class.java, "requestUpdate", "requestUpdate()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as MapViewModel).requestUpdate()
    }
}
