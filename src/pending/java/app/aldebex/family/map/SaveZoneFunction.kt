package app.aldebex.family.map

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class SaveZoneFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, MapViewModel::class.java, "saveZone", "saveZone()V", 0), Function0<Unit> {
    /**
     * Calls saveZone on the receiver, which must be a MapViewModel.
     */
    override fun invoke() {
        (receiver as MapViewModel).saveZone()
    }
}
