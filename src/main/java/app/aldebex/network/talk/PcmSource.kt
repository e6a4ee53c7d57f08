package app.aldebex.network.talk

/**
 * Pushes mono PCM frames to a callback until stopped.
 */
interface PcmSource {
    /** Active platform capture effects; empty when none. */
    val effects: String
        get() = ""

    /** Begins delivering PCM frames to [onFrame]; returns false on failure. */
    fun start(onFrame: (ShortArray) -> Unit): Boolean
    fun stop()
}
