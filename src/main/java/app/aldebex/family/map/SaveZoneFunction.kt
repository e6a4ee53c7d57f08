/*
 * Callback that casts its receiver to MapViewModel and calls saveZone.
 */
package app.aldebex.family.map

import kotlin.jvm.functions.Function0

private class SaveZoneFunction(private val receiver: Any?) : Function0<Unit> {
    override fun invoke() {
        (receiver as MapViewModel).saveZone()
    }
}
