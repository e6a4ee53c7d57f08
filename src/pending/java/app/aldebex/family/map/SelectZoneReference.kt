package app.aldebex.family.map

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

private class SelectZoneReference(receiver: Any?) : AdaptedFunctionReference(1, receiver, MapViewModel::class.java, "select", "select(Ljava/lang/String;)Lkotlinx/coroutines/Job;", 8), Function1<String, Unit> {
    /**
     * The Job returned by select is dropped, so callers cannot await or cancel it.
     */
    override fun invoke(name: String) {
        (this.receiver as MapViewModel).select(name)
    }
}
