package app.aldebex.family.sync

import android.content.Context

/**
 * Gateway for builds without push: never available, and an incoming
 * message starts a one-off poll.
 */
class NoPushGateway(private val context: Context) : PushGateway {
    override val available = false

    /**
     * There is never an endpoint without push.
     */
    override suspend fun register(): String? = null

    /**
     * The payload is ignored. Any message only starts a one-off poll.
     */
    override fun onMessage(data: Map<String, String>) {
        FamilyPollWorker.pollNow(context)
    }
}
