package app.aldebex.family.map

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class ZoneNameReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, MapViewModel::class.java, "onZoneName", "onZoneName(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * Passes the name to onZoneName; the receiver must be a MapViewModel.
     */
    override fun invoke(name: String) {
        (receiver as MapViewModel).onZoneName(name)
    }
}
