/*
 * Builds the demo FamilyBackend and reports that the demo is available.
 */
package app.aldebex.family.demo

import android.content.Context
import app.aldebex.family.core.Clock
import app.aldebex.family.data.backend.FamilyBackend
import kotlinx.coroutines.CoroutineScope

/** Creates the demo backend. */
object DemoSupport {
    const val AVAILABLE: Boolean = true

    /**
     * Passes the application context instead of the caller's.
     */
    fun create(context: Context, scope: CoroutineScope, clock: Clock): FamilyBackend =
        DemoFamilyBackend(context.applicationContext, scope, clock)
}
