/*
 * No-argument callback that casts its receiver to MapViewModel and calls requestUpdate.
 */
package app.aldebex.family.map

import kotlin.jvm.functions.Function0

private class BottomCardRequestUpdate(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as MapViewModel).requestUpdate()
    }
}
