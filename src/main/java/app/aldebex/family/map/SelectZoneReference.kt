/*
 * One-argument callback that casts its receiver to MapViewModel and passes the string to select.
 */
package app.aldebex.family.map

import kotlin.jvm.functions.Function1

private class SelectZoneReference(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(name: String) {
        (this.receiver as MapViewModel).select(name)
    }
}
