package app.aldebex.family.sync

/** Handle to background fetching. */
interface BackgroundWork {

    /** (Re)start the recurring background poll. */
    fun schedule()

    /** Stop background polling. */
    fun cancel()

    /** Request a one-off fetch soon. */
    fun pollSoon()

    /** Does nothing. */
    object None : BackgroundWork {
        // All three calls are no-ops, for use where background fetching is not wired up.
        override fun schedule() {}
        override fun cancel() {}
        override fun pollSoon() {}
    }
}
