/*
 * One-argument callback that casts its receiver to MapViewModel and passes the string to
 * onZoneName.
 */
package app.aldebex.family.map

import kotlin.jvm.functions.Function1

private class ZoneNameReference(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(name: String) {
        (receiver as MapViewModel).onZoneName(name)
    }
}
