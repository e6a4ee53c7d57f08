package app.aldebex.family.sync

import app.aldebex.family.data.backend.LiveState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

/**
 * wasConnected is an external flag, so state survives across emissions and is visible to its
 * owner.
 */
private class LiveStateCollector<T>(
    private val wasConnected: Ref.BooleanRef,
    private val engine: SyncEngine,
) : FlowCollector<LiveState> {
    override suspend fun emit(value: LiveState) {
        when (value) {
            LiveState.CONNECTED -> wasConnected.element = true
            LiveState.STOPPED -> wasConnected.element = false
            // The flag is cleared before refreshing, so repeated RETRYING states in one outage
            // refresh at most once.
            LiveState.RETRYING ->
                if (wasConnected.element) {
                    // We were connected and the link dropped: refresh once to
                    // catch up on anything missed.
                    wasConnected.element = false
                    if (engine.isForeground()) {
                        // Only refresh when logged in.
                        if (engine.session.loggedIn.first()) {
                            // A refresh failure is swallowed so live-state collection keeps
                            // running.
                            engine.catchUp()
                        }
                    }
                }
            // CONNECTING leaves the flag unchanged.
            LiveState.CONNECTING -> Unit
        }
    }
}
