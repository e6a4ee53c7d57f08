package app.aldebex.family.map

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class DeleteZoneFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, MapViewModel::class.java, "deleteZone", "deleteZone()V", 0), Function0<Unit> {
    /**
     * Calls deleteZone on the receiver, which must be a MapViewModel.
     */
    override fun invoke() {
        (receiver as MapViewModel).deleteZone()
    }
}
